package com.elvelin.inventory.navidad.ads.banners.core

import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapterRegistry
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.common.running.ComponentRunningController
import com.elvelin.inventory.navidad.core.selection.AdSelectorRegistry
import com.elvelin.inventory.navidad.core.selection.BaseAdSelectorController
import com.elvelin.inventory.navidad.core.selection.PublisherAdConfig
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.yieldoptimizer.YieldOptimizerFactory

/**
 * Selection for a banner unit: adapters are created for the requested banner size, and the next
 * banner is loaded when the shown one nears its end, unless a yield optimizer keeps the banners
 * loaded (auto-load off).
 */
class BannerAdSelectorController(
    adAdapterRegistry: AdAdapterRegistry,
    adSelectorRegistry: AdSelectorRegistry,
    adStorageController: AdStorageController,
    taskExecutorService: TaskExecutorService,
    appServices: AppServices,
    componentRunningController: ComponentRunningController,
    appLifecycleProvider: AppLifecycleProvider,
    adUnit: AdUnits,
    yieldOptimizerFactory: YieldOptimizerFactory,
) : BaseAdSelectorController(
    adAdapterRegistry,
    adSelectorRegistry,
    adStorageController,
    taskExecutorService,
    appServices,
    componentRunningController,
    appLifecycleProvider,
    adUnit,
    yieldOptimizerFactory,
) {
    private var autoLoad = true
    private var autoLoadListener: ((Boolean) -> Unit)? = null

    fun setAdSize(adSize: A11BannerAdSize) {
        publisherAdConfig = PublisherAdConfig.Banner(adUnit, adSize)
    }

    /** Told on every selection whether the display moves on to newly loaded banners by itself. */
    fun setAutoLoadListener(listener: (Boolean) -> Unit) {
        autoLoadListener = listener
    }

    override fun onAutoLoadResolved(autoLoad: Boolean) {
        this.autoLoad = autoLoad
        autoLoadListener?.invoke(autoLoad)
    }

    /** Loads the next banner with the last activity and load callback while auto-load is on. */
    fun loadNextBanner() {
        if (autoLoad) {
            startSelectionInternally()
        }
    }
}
