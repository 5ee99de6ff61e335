/*
 * Adapts one rewarded ad unit to the public API. Loads go through the selector controller and
 * shows go through the display controller. Their callbacks become telemetry events, logs and calls
 * on one optional listener, always posted to the main dispatcher. The init block makes the
 * selector controller the display controller's show-lifecycle listener, so the two controllers
 * share show state. Two overloads take caller-supplied callbacks instead, and those results never
 * reach the listener.
 */
package com.elvelin.inventory.navidad.ads.rewarded.core

import android.app.Activity
import com.elvelin.felis.base.logger.client
import com.elvelin.felis.base.logger.`internal`
import com.elvelin.inventory.api.AdCallbackParams
import com.elvelin.inventory.api.O7AdsLoadCallback
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.core.AdType
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.apiLifecycleEvent
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.ads.util.toApiLoadFailReason
import com.elvelin.inventory.navidad.ads.util.toApiShowFailReason
import com.elvelin.inventory.navidad.ads.util.toLoadError
import com.elvelin.inventory.navidad.ads.util.toShowError
import com.elvelin.inventory.navidad.core.display.FullpageAdDisplayController
import com.elvelin.inventory.navidad.core.yieldoptimizer.getFloorPrice
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.RewardedAdListener
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

internal class RewardedAdUnit(
    override val adUnit: AdUnits,
    private val selectorController: RewardedAdSelectorController,
    private val displayController: FullpageAdDisplayController,
    private val appScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val lifecycleTelemetry: LifecycleTelemetryService
) : AdType.Rewarded {
    /**
     * Read when each posted coroutine runs, not when the event fires, so clearing it before
     * dispatch drops pending events; while null, events are silently discarded.
     */
    override var listener: RewardedAdListener? = null

    /**
     * Read on every load to derive the floor price for telemetry; only load(activity) also hands a
     * snapshot of it to the selector controller.
     */
    override var customParameters: Map<String, Any>? = null

    init {
        // Runs at construction, so show lifecycle events reach the selector controller before any
        // show call can happen.
        displayController.adShowLifecycleListener = selectorController
    }

    /**
     * Used only by load(activity); each callback emits telemetry, then logs, then notifies the
     * listener.
     */
    private val o7LoadCallback = object : O7AdsLoadCallback {
        override fun onAdLoaded(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventName = "api-ad-loaded",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    logAd = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
            log("onRewardedAdLoaded adInfo=$adInfo")
            // The listener call is posted to the main dispatcher, so it runs after this method
            // returns.
            notifyListener { it.onRewardedAdLoaded(adInfo) }
        }

        override fun onAdLoadFailed(error: SiriusError) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventName = "api-ad-load-failed",
                    adUnit = adUnit,
                    failReason = error.toApiLoadFailReason(),
                )
            )
            // The SDK error is converted to the public load error once, so the log line and the
            // listener receive the same value.
            val e = error.toLoadError()
            log("onRewardedAdLoadFailed $e")
            notifyListener { it.onRewardedAdLoadFailed(e) }
        }
    }

    /**
     * Used only by show(activity); load(activity, callback) and show(activity, callback) bypass it
     * entirely.
     */
    private val o7ShowCallback = object : O7AdsShowCallback {
        override fun onAdWillShow(adInfo: AdInfo) {
            // Only logged at internal verbose level; no telemetry event is emitted and the
            // listener is not notified.
            logInternalV("[internal] onAdWillShow adInfo=$adInfo")
        }

        override fun onAdShown(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventName = "api-ad-shown-callback",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    logAd = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
            log("onRewardedAdShown $adInfo")
            notifyListener { it.onRewardedAdShown(adInfo) }
        }

        // adInfo may be null here and is passed through unchanged to telemetry, the log and the
        // listener.
        override fun onAdShowFailed(adInfo: AdInfo?, error: SiriusError, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventName = "api-ad-show-failed",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    failReason = error.toApiShowFailReason(),
                    logAd = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
            val e = error.toShowError()
            log("onRewardedAdShowFailed adInfo=$adInfo error=$e")
            notifyListener { it.onRewardedAdShowFailed(adInfo, e) }
        }

        override fun onAdDismissed(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventName = "api-ad-closed",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
            log("onRewardedAdClosed adInfo=$adInfo")
            notifyListener { it.onRewardedAdClosed(adInfo) }
        }

        override fun onAdRewarded(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventName = "api-reward-earned",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
            log("onRewardedAdRewardEarned adInfo=$adInfo")
            notifyListener { it.onRewardedAdRewardEarned(adInfo) }
        }

        override fun onAdClicked(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventName = "api-ad-clicked",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
            log("onRewardedAdClicked $adInfo")
            notifyListener { it.onRewardedAdClicked(adInfo) }
        }

        override fun onOfflineAdClicked(adUnits: AdUnits) {
            // Only logged internally; the listener has no counterpart for this event.
            logInternalV("[internal] onOfflineAdClicked $adUnits")
        }

        override fun onAdRevenue(adInfo: AdInfo, params: AdCallbackParams) {
            // A revenue event without an impression value is dropped after a warning, with no
            // telemetry and no listener call.
            if (adInfo.adImpressionValue == null) {
                logW("onRewardedAdRevenue adImpressionValue is null!")
                return
            }
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventName = "api-ad-revenue",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    logAd = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
            log("onRewardedAdRevenue $adInfo")
            notifyListener { it.onRewardedAdRevenue(adInfo) }
        }
    }

    /**
     * Each event launches its own coroutine on appScope with mainDispatcher, so listener code
     * always runs on that dispatcher and never inside the SDK callback.
     */
    private fun notifyListener(notify: (RewardedAdListener) -> Unit) {
        appScope.launch(mainDispatcher) {
            listener?.let { notify(it) }
        }
    }

    /**
     * Emits the api-ad-load event first. Its floor price is converted to Double and stays null
     * when the custom parameters yield none.
     */
    override fun load(activity: Activity) {
        lifecycleTelemetry.emit(
            apiLifecycleEvent(
                eventName = "api-ad-load",
                adUnit = adUnit,
                floorPrice = customParameters.getFloorPrice()?.toDouble(),
            )
        )
        log("load()")
        // The activity and parameters are set synchronously, before the coroutine launches, so
        // selection starts with the values from this call.
        selectorController.setActivity(activity)
        // toMap takes a copy, so later edits to customParameters do not change what this load
        // uses; a null map stays null.
        selectorController.setCustomParameters(customParameters?.toMap())
        // Launched with appScope's own context rather than mainDispatcher; load returns at once
        // and the result arrives through o7LoadCallback.
        appScope.launch() {
            selectorController.startSelectionWhenAppInStartedState(activity, o7LoadCallback)
        }
    }

    /**
     * No telemetry is emitted here; show events come only from o7ShowCallback.
     */
    override fun show(activity: Activity) {
        log("show()")
        selectorController.setActivity(activity)
        displayController.show(activity, o7ShowCallback)
    }

    /**
     * Suspends in the caller's coroutine until selection completes. Results go to the supplied
     * callback, and unlike load(activity) this overload does not pass customParameters to the
     * selector controller.
     */
    override suspend fun load(activity: Activity, o7AdsLoadCallback: O7AdsLoadCallback) {
        lifecycleTelemetry.emit(
            apiLifecycleEvent(
                eventName = "api-ad-load",
                adUnit = adUnit,
                floorPrice = customParameters.getFloorPrice()?.toDouble(),
            )
        )
        logInternalV("[internal] load()")
        selectorController.setActivity(activity)
        selectorController.startSelectionWhenAppInStartedState(activity, o7AdsLoadCallback)
    }

    /**
     * The supplied callback receives all show events directly, so no listener notifications or
     * api-level show telemetry are produced.
     */
    override fun show(activity: Activity, o7AdsShowCallback: O7AdsShowCallback) {
        logInternalV("[internal] show()")
        selectorController.setActivity(activity)
        displayController.show(activity, o7AdsShowCallback)
    }

    /**
     * Client-facing debug log tagged with the adUnit; logInternalV writes to the internal tree at
     * verbose level instead.
     */
    private fun log(log: String) {
        Timber.Forest.client("api").d("[RewardedApi] $adUnit $log")
    }

    private fun logW(log: String) {
        Timber.Forest.client("api").w("[RewardedApi] $adUnit $log")
    }

    private fun logInternalV(log: String) {
        Timber.Forest.internal("api").v("[RewardedApi] $adUnit $log")
    }
}
