package com.elvelin.inventory.navidad.core.selection.context

import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

/**
 * One pass of a selector (or one yield optimizer selection): which selection and selector it
 * belongs to, the pass number, and the storage its loaded ads go to.
 */
data class SelectionContext(
    val selectorControllerContext: SelectorControllerContext,
    val adStorageController: AdStorageController?,
    val adType: AdTypes,
    val adSelectorId: String? = null,
    val iteration: Int = 0,
    val adUnitConfig: NavidAdConfig.AdUnitConfig? = null,
    val selectionId: Long = selectorControllerContext.selectionId,
    /** A no-connection filter was already reported for an adapter of this pass. */
    val isAlreadyNoConnectionFilteredAdapter: Boolean = false,
)
