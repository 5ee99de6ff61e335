/*
 * The public getters hand out ad units through one cached map, so init must have run first: graph
 * is lateinit, and every builder and every appServices read goes through it. Each unit gets its
 * own AdStorageController, passed to both its selector controller and its display controller,
 * while registries, scopes, dispatchers and most other collaborators come from the graph.
 * Interstitial and rewarded share the full-page display controller. Banner and MREC build their
 * own display controller with a choreographer, and their unit takes the application context from
 * NavidadRuntime.
 */
package com.elvelin.inventory.navidad

import android.content.Context
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.ads.banners.BannerAdDisplayControllerImpl
import com.elvelin.inventory.navidad.ads.banners.BannerAdUnitResultProcessor
import com.elvelin.inventory.navidad.ads.banners.core.BannerAdSelectorController
import com.elvelin.inventory.navidad.ads.banners.core.BannerAdUnit
import com.elvelin.inventory.navidad.ads.banners.ui.BannerAdContainerChoreographer
import com.elvelin.inventory.navidad.ads.interstitials.core.InterstitialAdUnit
import com.elvelin.inventory.navidad.ads.mrec.MrecAdAdapter
import com.elvelin.inventory.navidad.ads.mrec.MrecAdDisplayControllerImpl
import com.elvelin.inventory.navidad.ads.mrec.core.MrecAdUnit
import com.elvelin.inventory.navidad.ads.rewarded.core.RewardedAdSelectorController
import com.elvelin.inventory.navidad.ads.rewarded.core.RewardedAdUnit
import com.elvelin.inventory.navidad.ads.util.adcontainer.AdContainerChoreographer
import com.elvelin.inventory.navidad.core.adapters.AdAdapterRegistry
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.common.running.ComponentRunningController
import com.elvelin.inventory.navidad.core.display.AdDisplayRegistry
import com.elvelin.inventory.navidad.core.display.FullpageAdDisplayControllerImpl
import com.elvelin.inventory.navidad.core.selection.AdSelectorRegistry
import com.elvelin.inventory.navidad.core.selection.AdSelectorRegistryImpl
import com.elvelin.inventory.navidad.core.selection.BaseAdSelectorController
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.yieldoptimizer.YieldOptimizerFactory
import com.elvelin.inventory.navidad.di.NavidadComponent
import com.elvelin.inventory.navidad.di.global.NavidadGraph
import com.elvelin.inventory.navidad.di.global.NavidadRuntime
import com.elvelin.sirius.api.BannerAd
import com.elvelin.sirius.api.InterstitialAd
import com.elvelin.sirius.api.MrecAd
import com.elvelin.sirius.api.RewardedAd

/**
 * The SDK's core behind A11Runtime: init builds the graph and starts the config, then each ad unit
 * id gets one ad unit per format, built on first request and kept.
 */
class O7AdsNavidad {
    /**
     * Set by init; reading it before then throws. A later init replaces it, but units already in
     * adUnits are kept and still hold what the earlier graph gave them.
     */
    private lateinit var graph: NavidadGraph

    /**
     * Keyed by AdUnits, so type and id together pick a unit: getBanner("a") and getMrec("a") get
     * two separate units. Values are stored as Any and cast back in adUnit, and all access happens
     * under synchronized(adUnits).
     */
    private val adUnits = HashMap<AdUnits, Any>()

    /**
     * Goes through graph on every read, so this also needs init to have run.
     */
    val appServices: AppServices
        get() = graph.appServices()

    val telemetryService: LifecycleTelemetryService
        get() = appServices.lifecycleTelemetry

    fun init(applicationContext: Context, appKey: String, isChildDirected: Boolean?, staticConfig: String?) {
        // These runtime values are set before the graph is built; getBanner and getMrec later read
        // applicationContext from NavidadRuntime.
        NavidadRuntime.applicationContext = applicationContext
        NavidadRuntime.appKey = appKey
        graph = NavidadComponent.create(applicationContext, this)
        // Set after the graph exists so that it lands on the new graph's privacy service.
        appServices.privacyService.isChildDirected = isChildDirected
        // Launches the first parse or fetch in the executor's scope, so init returns without
        // waiting for a config.
        appServices.configService.init(staticConfig, appServices.taskExecutorService.scope)
    }

    /**
     * The same storage goes to the selector controller and, through the AdDisplayRegistry lambda,
     * to the display controller, so loading and showing work on one store per unit.
     */
    fun getInterstitial(adUnitId: String): InterstitialAd = adUnit(AdUnits(AdTypes.INTERSTITIAL, adUnitId)) { adUnit ->
        val storage = AdStorageController(adUnit)
        InterstitialAdUnit(
            adUnit,
            selectorController(::BaseAdSelectorController, adUnit, storage),
            fullpageDisplayController(adUnit, storage),
            graph.appScope(), graph.mainDispatcher(), telemetryService,
        )
    }

    /**
     * Built like the interstitial except for RewardedAdSelectorController.
     */
    fun getRewarded(adUnitId: String): RewardedAd = adUnit(AdUnits(AdTypes.REWARDED, adUnitId)) { adUnit ->
        val storage = AdStorageController(adUnit)
        RewardedAdUnit(
            adUnit,
            selectorController(::RewardedAdSelectorController, adUnit, storage),
            fullpageDisplayController(adUnit, storage),
            graph.appScope(), graph.mainDispatcher(), telemetryService,
        )
    }

    fun getBanner(adUnitId: String): BannerAd = adUnit(AdUnits(AdTypes.BANNER, adUnitId)) { adUnit ->
        val storage = AdStorageController(adUnit)
        // Kept in a local because the banner's own BannerAdUnitResultProcessor also takes it; the
        // other formats use the graph's adUnitResultProcessor instead.
        val selectorController = selectorController(::BannerAdSelectorController, adUnit, storage)
        BannerAdUnit(
            adUnit,
            selectorController,
            BannerAdDisplayControllerImpl(
                storage, AdDisplayRegistry { storage }, BannerAdUnitResultProcessor(selectorController),
                appServices.taskExecutorService, BannerAdContainerChoreographer(), appServices, adUnit,
                graph.displayStateController(), graph.appLifecycleProvider(),
            ),
            NavidadRuntime.applicationContext, graph.appScope(), graph.mainDispatcher(), telemetryService,
        )
    }

    /**
     * The MREC's choreographer gets each adapter's view by calling getProviderAdView with the
     * callback it is handed.
     */
    fun getMrec(adUnitId: String): MrecAd = adUnit(AdUnits(AdTypes.MREC, adUnitId)) { adUnit ->
        val storage = AdStorageController(adUnit)
        MrecAdUnit(
            adUnit,
            selectorController(::BaseAdSelectorController, adUnit, storage),
            MrecAdDisplayControllerImpl(
                storage, AdDisplayRegistry { storage }, graph.adUnitResultProcessor(), appServices.taskExecutorService,
                appServices,
                AdContainerChoreographer<MrecAdAdapter> { adapter, callback -> adapter.getProviderAdView(callback) },
                graph.displayStateController(), adUnit,
            ),
            NavidadRuntime.applicationContext, graph.appScope(), graph.mainDispatcher(), telemetryService,
        )
    }

    /** The unit of [adUnit], built by [create] on the first request. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> adUnit(adUnit: AdUnits, create: (AdUnits) -> T): T = synchronized(adUnits) {
        // create runs under the lock and only for a missing key, so racing threads get the same
        // instance; if create throws, nothing is stored and the next call tries again. The cast
        // holds because each AdTypes value is built by one getter only, e.g. every BANNER key by
        // getBanner.
        adUnits.getOrPut(adUnit) { create(adUnit) as Any } as T
    }

    /** The selector controller of one ad unit, built by [create] (a selector controller's constructor). */
    private fun <T> selectorController(
        create: (
            AdAdapterRegistry, AdSelectorRegistry, AdStorageController, TaskExecutorService, AppServices,
            ComponentRunningController, AppLifecycleProvider, AdUnits, YieldOptimizerFactory,
        ) -> T,
        adUnit: AdUnits,
        storage: AdStorageController,
    ): T = create(
        graph.adAdapterRegistry(), adSelectorRegistry(adUnit, storage), storage, appServices.taskExecutorService,
        appServices, graph.componentRunningController(), graph.appLifecycleProvider(), adUnit,
        graph.yieldOptimizerFactory(),
    )

    /** The selectors of one ad unit, over its storage and its header-bidding loaders' storages. */
    private fun adSelectorRegistry(adUnit: AdUnits, storage: AdStorageController) = AdSelectorRegistryImpl(
        graph.adAdapterRegistry(), storage, AdStorageController(adUnit), AdStorageController(adUnit),
        graph.rtbNotificationHandler(), graph.appLifecycleProvider(),
    )

    /**
     * Shared by interstitial and rewarded units; unlike the banner and MREC controllers, it takes
     * no storage argument of its own, no choreographer and no display state controller.
     */
    private fun fullpageDisplayController(adUnit: AdUnits, storage: AdStorageController) =
        FullpageAdDisplayControllerImpl(
            AdDisplayRegistry { storage }, graph.adUnitResultProcessor(), appServices.taskExecutorService, appServices,
            adUnit,
        )
}
