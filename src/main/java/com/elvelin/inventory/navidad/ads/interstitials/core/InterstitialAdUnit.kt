/*
 * Implements the interstitial ad API by passing loading to the selector controller and showing to
 * the display controller. Each public lifecycle step emits a telemetry event and then reaches the
 * app's listener. The plain load and show route results through two private callback objects,
 * which emit telemetry, log, and notify the listener on the main dispatcher. The suspend load and
 * the show that take callbacks skip those objects and send results straight to the caller's
 * callback. The selector must be the display controller's show-lifecycle listener, which the init
 * block sets up.
 */
package com.elvelin.inventory.navidad.ads.interstitials.core

import android.app.Activity
import com.elvelin.felis.base.logger.client
import com.elvelin.felis.base.logger.internal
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
import com.elvelin.inventory.navidad.core.display.AdShowLifecycleListener
import com.elvelin.inventory.navidad.core.display.FullpageAdDisplayController
import com.elvelin.inventory.navidad.core.selection.AdSelectorController
import com.elvelin.inventory.navidad.core.yieldoptimizer.getFloorPrice
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.InterstitialAdListener
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Interstitial ad unit that delegates selection and display to its controllers, reports lifecycle
 * telemetry and forwards callbacks to [listener] on the main dispatcher.
 */
internal class InterstitialAdUnit(
    override val adUnit: AdUnits,
    private val selectorController: AdSelectorController,
    private val displayController: FullpageAdDisplayController,
    private val appScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val lifecycleTelemetry: LifecycleTelemetryService,
) : AdType.Interstitial {
    /**
     * Read only when a queued notification runs, not when the event fires, so setting or clearing
     * it also affects events already queued.
     */
    override var listener: InterstitialAdListener? = null

    /**
     * Used for the floor price in load telemetry; the public load also hands a copy of it to the
     * selector.
     */
    override var customParameters: Map<String, Any>? = null

    /**
     * Fire-and-forget load: telemetry and the selector setup run on the calling thread, selection
     * runs in appScope, and the outcome reaches the listener through o7LoadCallback.
     */
    override fun load(activity: Activity) {
            lifecycleTelemetry.emit(
            apiLifecycleEvent(
                eventName = "api-ad-load",
                adUnit = adUnit,
                floorPrice = customParameters.getFloorPrice()?.toDouble(),
            ),
        )
        log("load()")
        selectorController.setActivity(activity)
        // Copied with toMap, so changing customParameters after this call does not change what the
        // selector received.
        selectorController.setCustomParameters(customParameters?.toMap())
        appScope.launch {
            selectorController.startSelectionWhenAppInStartedState(
                activity = activity,
                listener = o7LoadCallback,
            )
        }
    }

    /**
     * The activity is given to the selector before showing, and results come back through
     * o7ShowCallback to the listener.
     */
    override fun show(activity: Activity) {
        log("show()")
        selectorController.setActivity(activity)
        displayController.show(activity, o7ShowCallback)
    }

    /**
     * Runs selection in the caller's coroutine and reports to the given callback, so the listener
     * and o7LoadCallback are not involved. Unlike the public load, it does not call
     * setCustomParameters; customParameters only feeds the telemetry floor price here.
     */
    override suspend fun load(activity: Activity, o7AdsLoadCallback: O7AdsLoadCallback) {
            lifecycleTelemetry.emit(
            apiLifecycleEvent(
                eventName = "api-ad-load",
                adUnit = adUnit,
                floorPrice = customParameters.getFloorPrice()?.toDouble(),
            ),
        )
        logInternalV("[internal] load()")
        selectorController.setActivity(activity)
        selectorController.startSelectionWhenAppInStartedState(
            activity = activity,
            listener = o7AdsLoadCallback,
        )
    }

    /**
     * Results go only to the given callback, so this path emits no show telemetry from this class
     * and does not notify the listener.
     */
    override fun show(activity: Activity, o7AdsShowCallback: O7AdsShowCallback) {
        logInternalV("[internal] show()")
        selectorController.setActivity(activity)
        displayController.show(activity, o7AdsShowCallback)
    }

    /**
     * The cast throws ClassCastException if the selector does not implement
     * AdShowLifecycleListener, so construction fails instead of leaving display events unrouted.
     */
    init {
        displayController.adShowLifecycleListener = selectorController as AdShowLifecycleListener
    }

    /**
     * Turns internal load results into public listener events, always emitting telemetry before
     * the listener is notified.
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
                ),
            )
            log("onInterstitialAdLoaded adInfo=$adInfo")
            notifyListener { it.onInterstitialAdLoaded(adInfo) }
        }

        override fun onAdLoadFailed(error: SiriusError) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventName = "api-ad-load-failed",
                    adUnit = adUnit,
                    failReason = error.toApiLoadFailReason(),
                ),
            )
            // Telemetry and the listener use separate conversions: a fail reason for the event and
            // a public error for the app.
            val publicError = error.toLoadError()
            log("onInterstitialAdLoadFailed error=$publicError")
            notifyListener { it.onInterstitialAdLoadFailed(publicError) }
        }
    }

    /**
     * Turns display results into telemetry and listener events for the public show path.
     */
    private val o7ShowCallback = object : O7AdsShowCallback {
        // Has no public counterpart, so the listener is never told about this stage.
        override fun onAdWillShow(adInfo: AdInfo) {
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
                ),
            )
            log("onInterstitialAdShown adInfo=$adInfo")
            notifyListener { it.onInterstitialAdShown(adInfo) }
        }

        // adInfo is nullable and is passed unchanged to both telemetry and the listener.
        override fun onAdShowFailed(
            adInfo: AdInfo?,
            error: SiriusError,
            params: AdCallbackParams,
        ) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventName = "api-ad-show-failed",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    failReason = error.toApiShowFailReason(),
                    logAd = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                ),
            )
            val publicError = error.toShowError()
            log("onInterstitialAdShowFailed adInfo=$adInfo, error=$publicError")
            notifyListener { it.onInterstitialAdShowFailed(adInfo, publicError) }
        }

        // Reported as "closed" to both telemetry and the listener; unlike the shown and revenue
        // events, logAd is not set.
        override fun onAdDismissed(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventName = "api-ad-closed",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                ),
            )
            log("onInterstitialAdClosed adInfo=$adInfo")
            notifyListener { it.onInterstitialAdClosed(adInfo) }
        }

        override fun onAdClicked(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventName = "api-ad-clicked",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                ),
            )
            log("onInterstitialAdClicked $adInfo")
            notifyListener { it.onInterstitialAdClicked(adInfo) }
        }

        // Only logged; no telemetry is emitted and the listener is not notified.
        override fun onOfflineAdClicked(adUnits: AdUnits) {
            logInternalV("[internal] onOfflineAdClicked $adUnits")
        }

        override fun onAdRevenue(adInfo: AdInfo, params: AdCallbackParams) {
            // With no impression value, the revenue event is dropped entirely, with no telemetry
            // and no listener call, and only a warning is logged.
            if (adInfo.adImpressionValue == null) {
                logW("onInterstitialAdRevenue adImpressionValue is null!")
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
                ),
            )
            log("onInterstitialAdRevenue $adInfo")
            notifyListener { it.onInterstitialAdRevenue(adInfo) }
        }
    }

    /**
     * Each event launches its own coroutine on mainDispatcher, so the listener runs on that
     * dispatcher whatever thread the callback came from. If the listener is null when the
     * coroutine runs, the event is dropped, not stored for later.
     */
    private fun notifyListener(block: (InterstitialAdListener) -> Unit) {
        appScope.launch(mainDispatcher) {
            val currentListener = listener
            if (currentListener != null) {
                block(currentListener)
            }
        }
    }

    /**
     * Public-path messages use the "api" client logger at debug level, tagged with the ad unit.
     */
    private fun log(value: String) {
        Timber.client("api").d("[InterstitialApi] $adUnit $value")
    }

    private fun logW(value: String) {
        Timber.client("api").w("[InterstitialApi] $adUnit $value")
    }

    /**
     * Internal paths log at verbose level through the internal logger, so they stay separate from
     * client logs.
     */
    private fun logInternalV(value: String) {
        Timber.internal("api").v("[InterstitialApi] $adUnit $value")
    }
}
