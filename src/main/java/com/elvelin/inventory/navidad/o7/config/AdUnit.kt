package com.elvelin.inventory.navidad.o7.config

import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlin.time.Duration

/** One ad unit of the inventory config: its id (name), type, display strategy and selectors. */
@JsonClass(generateAdapter = true)
data class AdUnit(
    @Json(name = "t") val type: String?,
    @Json(name = "n") val displayName: String,
    @Json(name = "dS") val displayStrategy: DisplayStrategy = DisplayStrategy(),
    @Json(name = "aSs") val adSelectorConfigs: Map<String, AdSelectorConfig> = emptyMap(),
    @Json(name = "rLIS") val retryLoadInterval: Duration? = null,
    @Json(name = "lOFS") val loadOnFirstSession: Boolean? = null,
    @Json(name = "yOC") val yieldOptimizerConfig: YieldOptimizerConfig? = null,
) {
    /** The unit as the API names it; only for a unit whose type is known. */
    val adUnit: AdUnits
        get() = AdUnits(type = checkNotNull(AdTypes.resolveFrom(type)) { "Unknown ad unit type '$type'" }, id = displayName)
}

@JsonClass(generateAdapter = true)
data class DisplayStrategy(
    @Json(name = "i") val id: String = "BEST_RANK",
    @Json(name = "rLIS") val retryLoadInterval: Duration? = null,
    @Json(name = "aSTS") val adapterShowTime: Duration? = null,
    @Json(name = "lCL") val loadCounterLimit: Int? = null,
    @Json(name = "pNs") val priorityNetworks: List<String>? = null,
)
