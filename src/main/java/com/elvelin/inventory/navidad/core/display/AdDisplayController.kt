/*
 * Connects ad adapters to the app's show callbacks for one ad unit, forwarding each adapter show
 * event to an optional show callback and an optional lifecycle listener. Subclasses pick a stored
 * ad through the display strategy, which is looked up from the remote config for this unit. They
 * then run the show task through invokeShow, which also records the result's new state. Most event
 * handlers first check that they run on the main thread.
 */
package com.elvelin.inventory.navidad.core.display

import com.elvelin.inventory.api.AdCallbackParams
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.ShowCode
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.core.adapters.dispatcher.adapterLifecycleEvent
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.storage.AdUnitResult
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.inventory.navidad.logging.LogMarkers
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import com.elvelin.inventory.navidad.o7.services.BugsnagReporting
import com.elvelin.sirius.api.AdInfo

import timber.log.Timber

/**
 * Adapters report show events back through the AdAdapterShowCallback methods below, which
 * subclasses reach once they have handed this controller to an adapter.
 */
abstract class AdDisplayController(
    private val adDisplayRegistry: AdDisplayRegistry,
    protected val adUnitResultProcessor: AdUnitResultProcessor,
    protected val taskExecutorService: TaskExecutorService,
    protected val appServices: AppServices,
) : AdAdapterShowCallback {

    /**
     * When null, show events are still logged but not forwarded to the app.
     */
    open var o7AdsShowCallback: O7AdsShowCallback? = null
    var adShowLifecycleListener: AdShowLifecycleListener? = null

    protected abstract val adUnit: AdUnits

    /**
     * This is recomputed on every read, so a config change takes effect on the next retrieval, and
     * the registry falls back to the BEST_RANK strategy when the config gives nothing.
     */
    protected val adDisplayStrategy: AdDisplayStrategy?
        get() = adDisplayRegistry.getAdDisplayStrategy(
            adUnit,
            readAdDisplayStrategyConfigFromConfig() ?: NavidAdConfig.DisplayStrategyConfig("BEST_RANK")
        )

    /**
     * Returns null if the config is not loaded yet, if reading the ad units throws, or if no entry
     * matches this unit's id. The id match ignores case.
     */
    private fun readAdDisplayStrategyConfigFromConfig(): NavidAdConfig.DisplayStrategyConfig? {
        val inventoryConfig = appServices.configService.a11Config.value
        if (inventoryConfig == null) {
            return null
        }

        val adUnitConfig = try {
            inventoryConfig.legacyConfig.adUnits.firstOrNull {
                it.id.equals(adUnit.id, ignoreCase = true)
            }
        } catch (e: Exception) {
            Timber.e(e, "$adUnit DisplayController readAdDisplayStrategyFromConfig() - error parsing config")
            return null
        }
        if (adUnitConfig == null) {
            Timber.d("$adUnit DisplayController readAdDisplayStrategyFromConfig() - no display strategy")
            return null
        }
        Timber.d("$adUnit DisplayController readAdDisplayStrategyFromConfig() - ${adUnitConfig.displayStrategyConfig.id}")
        return adUnitConfig.displayStrategyConfig
    }

    protected fun onAdWillShow(adAdapter: AdAdapter) {
        taskExecutorService.ensureMainThread()
        logger().info(LogMarkers.getFor(adUnit), "Ad will show: ${adAdapter.adProviderId}")
        o7AdsShowCallback?.onAdWillShow(adAdapter.adInfo)
    }

    /**
     * The crash-report metadata is written only when a show callback is set. A missing
     * revenuePartner is recorded as the text "null".
     */
    override fun adShown(adAdapter: AdAdapter) {
        Timber.i("$adUnit DisplayController adShown(${adAdapter.adProviderId})")

        taskExecutorService.ensureMainThread()
        o7AdsShowCallback?.let { callback ->
            callback.onAdShown(adAdapter.adInfo, AdCallbackParams.from(adAdapter))
            BugsnagReporting.addMetadataByAdType(
                "lastShownAdProviderFor",
                adAdapter.adNetworkName,
                adUnit.type
            )
            BugsnagReporting.addMetadataByAdType(
                "lastShownAdBidderFor",
                (adAdapter.getCallbackParameters()["revenuePartner"] as String?) ?: "null",
                adUnit.type
            )
        }
    }

    /**
     * The adapter may be null, as in fireAdNotReady. The lifecycle listener is told only when both
     * the adapter and its provider id exist, but the show callback always gets the failure, with a
     * null adInfo if there is no adapter.
     */
    override fun adShowFailed(adAdapter: AdAdapter?, error: SiriusError) {
        taskExecutorService.ensureMainThread()
        logger().info(LogMarkers.getFor(adUnit), "Ad show failed: " + (adAdapter?.adProviderId ?: "null") + " [" + error + "]")
        adAdapter?.run {
            adProviderId?.let {
                adShowLifecycleListener?.onAdShowFailed(it)
            }
        }
        o7AdsShowCallback?.onAdShowFailed(adAdapter?.adInfo, error, AdCallbackParams.from(adAdapter))
    }

    override fun adDismissed(adAdapter: AdAdapter) {
        taskExecutorService.ensureMainThread()
        logger().info(LogMarkers.getFor(adUnit), "Ad dismissed: ${adAdapter.adProviderId}")
        adShowLifecycleListener?.onAdDismissed(adAdapter.adProviderId)
        o7AdsShowCallback?.onAdDismissed(adAdapter.adInfo, AdCallbackParams.from(adAdapter))
    }

    /**
     * The adapter's completion is forwarded as a reward to the show callback.
     */
    override fun adCompleted(adAdapter: AdAdapter) {
        o7AdsShowCallback?.onAdRewarded(adAdapter.adInfo, AdCallbackParams.from(adAdapter))
    }

    override fun adClicked(adAdapter: AdAdapter) {
        taskExecutorService.ensureMainThread()
        logger().info(LogMarkers.getFor(adUnit), "Ad clicked: ${adAdapter.adProviderId}")

        o7AdsShowCallback?.let {
            it.onAdClicked(adAdapter.adInfo, AdCallbackParams.from(adAdapter))

            // Offline ads get a second, unit-level callback after the normal click callback.
            if (adAdapter.isOfflineAd) {
                it.onOfflineAdClicked(adUnit)
            }
        }
    }

    override fun onAdExpanded(adAdapter: AdAdapter) {
        taskExecutorService.ensureMainThread()
        o7AdsShowCallback?.onAdExpanded(adAdapter.adInfo, AdCallbackParams.from(adAdapter))
    }

    override fun onAdCollapsed(adAdapter: AdAdapter) {
        taskExecutorService.ensureMainThread()
        o7AdsShowCallback?.onAdCollapsed(adAdapter.adInfo, AdCallbackParams.from(adAdapter))
    }

    /**
     * The listener's revenue comes from the adapter's own impression value and is skipped if that
     * is absent. The show callback prefers the adInfo passed in, for example a fresher one from
     * the network, over the adapter's.
     */
    override fun onRevenue(adAdapter: AdAdapter, adInfo: AdInfo?) {
        taskExecutorService.ensureMainThread()
        logger().info(LogMarkers.getFor(adUnit), "Ad revenue: ${adAdapter.adProviderId}")

        adAdapter.adInfo.adImpressionValue?.value?.let {
            adShowLifecycleListener?.onAdRevenue(adAdapter.adProviderId, it)
        }

        o7AdsShowCallback?.onAdRevenue(adInfo ?: adAdapter.adInfo, AdCallbackParams.from(adAdapter))
    }

    /**
     * Routes not-ready through the normal failure path with no adapter.
     */
    protected fun fireAdNotReady() {
        Timber.d("fireAdNotReady")
        adShowFailed(null, SiriusError(ShowCode.AD_NOT_READY))
    }

    /**
     * The event duration runs from the start time to retrieval. For example, with storedTimestamp
     * 0, load resolved at 1000 and retrieved at 1500, it reports 500 ms.
     */
    protected fun sendAdRetrievedEvent(adResult: AdUnitResult) {
        val displayStrategy = adDisplayStrategy
        if (displayStrategy == null) {
            logger().warn("Display strategy null")
            return
        }

        val adAdapter = adResult.adAdapter
        // Adapters without a request context produce no event, silently.
        val context = adAdapter.requestContext ?: return
        // Falls back to the load-resolved time when no stored time was set.
        val startTime = (context.storedTimestamp.takeIf { it > 0 } ?: context.adLoadResolvedTimestamp)
        appServices.lifecycleTelemetry.emit(
            adapterLifecycleEvent(
                "int-ad-retrieved",
                adAdapter,
                latencyMs = context.adRetrievedTimestamp - startTime,
                displayStrategy = displayStrategy.name.id,
            ),
        )
    }

    /**
     * Returns null when there is no strategy or the strategy has no ad. The retrieved event is
     * sent only when fireEvent is true.
     */
    protected fun retrieveAdUnitResult(fireEvent: Boolean): AdUnitResult? {
        val adDisplayStrategy = adDisplayStrategy
        if (adDisplayStrategy == null) {
            Timber.d("AdDisplayStrategy null - Exit")
            return null
        }
        val result = adDisplayStrategy.retrieveAd()
        if (result == null) {
            Timber.d("AdResult is null")
            Timber.d("showAd() - Exit")
            return null
        }
        if (fireEvent) {
            sendAdRetrievedEvent(result)
        }
        return result
    }

    /**
     * The result's state is set and reported to the processor right after the task is handed to
     * the main-thread executor.
     */
    protected fun invokeShow(adUnitResult: AdUnitResult, task: Runnable, state: AdUnitResultStates) {
        taskExecutorService.executeTaskOnMainThread(task)
        adUnitResult.state = state
        adUnitResultProcessor.onUpdateAdUnitResult(adUnit, adUnitResult)
    }
}
