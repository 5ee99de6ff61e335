package com.elvelin.inventory.navidad.core.yieldoptimizer

import android.app.Activity
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.common.AdSelectorResults
import com.elvelin.inventory.navidad.core.selection.PublisherAdConfig
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import com.elvelin.inventory.navidad.o7.config.AdUnit
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import java.math.BigDecimal

/**
 * Contract for driving the Yield Optimizer cascade for an ad unit built from a
 * {@link com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig}.
 */
interface YieldOptimizer {
    /**
     * Runs one internal-mode YO selection cascade for [activity] and the supplied [adUnit].
     *
     * Returns immediately with [AdSelectorResults.NO_ADAPTERS] when [config] declares no adapters,
     * otherwise suspends until the selection finishes.
     */
    suspend fun startSelection(
        activity: Activity,
        adUnit: AdUnit,
        config: YieldOptimizerConfig,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: PublisherAdConfig,
        adStorageController: AdStorageController,
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext,
    ): AdSelectorResults

    /** Tells Yield Optimizer that showing the selected ad was requested. */
    fun notifyShowRequested()

    /** Marks the served provider for Yield Optimizer Ad show telemetry. */
    fun notifyAdShown(adProviderId: String)

    /** Tells Yield Optimizer the served provider ad has closed and can be removed from cacher state. */
    fun notifyAdClosed(adProviderId: String, onProcessed: (Boolean) -> Unit = {})

    /** Marks the served provider for Yield Optimizer ad revenue tracking. */
    fun notifyAdRevenue(adProviderId: String, revenue: BigDecimal)
}
