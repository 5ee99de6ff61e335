/*
 * Defines the contract each selection algorithm keeps. A selector has an id, a timeout and its
 * AdSelectors type. startSelection receives the activity, the unit config, adapters, stop
 * conditions, processors, the storage for loaded ads and shared services, and returns the
 * selection's results or null. getActiveStopConditions chooses which configured stop conditions
 * apply in a given selection context.
 */
package com.elvelin.inventory.navidad.core.selection

import android.app.Activity
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.common.AdSelectorResults
import com.elvelin.inventory.navidad.core.selection.conditions.StopCondition
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.selection.processors.AdSelectorProcessor
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

/** One selection algorithm: loads adapters until a stop condition is met. */
interface AdSelector {
    val adSelectorId: String
    val selectorTimeoutMillis: Long
    /**
     * The type's isSplitProcessors tells whether the selector gets its processors as the separate
     * adSelectorProcessors list.
     */
    val adSelectorType: AdSelectors

    /**
     * Selection may throw InterruptedException, so a caller whose thread can be interrupted must
     * handle it.
     */
    @Throws(InterruptedException::class)
    fun startSelection(
        activity: Activity,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        adAdapters: List<AdAdapter>,
        stopConditions: List<StopCondition>,
        adSelectorProcessors: List<AdSelectorProcessor>?,
        adStorageController: AdStorageController,
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext
    ): AdSelectorResults?

    fun getActiveStopConditions(
        selectionContext: SelectionContext,
        stopConditions: List<StopCondition>
    ): List<StopCondition>
}
