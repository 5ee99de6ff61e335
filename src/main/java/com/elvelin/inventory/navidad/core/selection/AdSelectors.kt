package com.elvelin.inventory.navidad.core.selection

/**
 * The selection algorithms. [systemName] is the selector's key in the ad unit config, and
 * [isSplitProcessors] says whether the selector is given its processors as a separate list (the
 * block selector keeps its processors inside its blocks).
 */
enum class AdSelectors(val systemName: String, val isSplitProcessors: Boolean) {
    HYBRID_MEDIATION_01("hybrid_mediation_01", true),
    BLOCK_MEDIATION_MAX_PRICE_01("block_mediation_max_price_01", false);

    companion object {
        fun fromSystemName(systemName: String): AdSelectors? = entries.firstOrNull { it.systemName == systemName }
    }
}
