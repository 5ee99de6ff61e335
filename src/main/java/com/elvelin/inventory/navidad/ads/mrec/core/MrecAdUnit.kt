/*
 * Exposes an MREC ad slot through the AdType.Mrec interface. It does this by pairing a selector
 * controller, which picks and loads an ad, with a display controller, which renders it into one
 * shared host view. load hands the activity and custom parameters to the selector and starts
 * selection in appScope, and results come back through o7LoadCallback. show passes the host view
 * and o7ShowCallback to the display controller. Each callback emits a lifecycle telemetry event,
 * logs, and for most events forwards to the public listener on the main dispatcher. The init block
 * makes the selector the display controller's show-lifecycle listener.
 */
package com.elvelin.inventory.navidad.ads.mrec.core

import android.app.Activity
import android.content.Context
import android.view.View

import com.elvelin.felis.base.logger.client
import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.api.AdCallbackParams
import com.elvelin.inventory.api.O7AdsLoadCallback
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.a11.A11MrecSize
import com.elvelin.inventory.api.core.AdType
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.apiLifecycleEvent
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.ads.mrec.MrecAdDisplayController
import com.elvelin.inventory.navidad.ads.util.toApiLoadFailReason
import com.elvelin.inventory.navidad.ads.util.toApiShowFailReason
import com.elvelin.inventory.navidad.ads.util.toLoadError
import com.elvelin.inventory.navidad.ads.util.toShowError
import com.elvelin.inventory.navidad.core.selection.AdSelectorController
import com.elvelin.inventory.navidad.core.yieldoptimizer.getFloorPrice
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.MrecAdListener

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * appContext is not stored; it is only used to build the host view below.
 */
class MrecAdUnit(
    override val adUnit: AdUnits,
    private val selectorController: AdSelectorController,
    private val displayController: MrecAdDisplayController,
    appContext: Context,
    private val appScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val lifecycleTelemetry: LifecycleTelemetryService,
) : AdType.Mrec {

    /**
     * A null listener means notifications are dropped without error.
     */
    override var listener: MrecAdListener? = null

    /**
     * Read again on every load: once for the floor price and once as a copy for the selector.
     */
    override var customParameters: Map<String, Any>? = null

    // Listener callbacks are delivered on the main dispatcher.
    private fun notifyListener(notify: (MrecAdListener) -> Unit) {
        // The listener is read when the coroutine runs on the main dispatcher, not when
        // notifyListener is called. A listener that is replaced or cleared in between receives the
        // callback or misses it accordingly.
        appScope.launch(mainDispatcher) { listener?.let { notify(it) } }
    }

    /**
     * Only the public load passes this callback; the test overload takes its own.
     */
    private val o7LoadCallback =
        object : O7AdsLoadCallback {
            override fun onAdLoaded(
                adInfo: AdInfo,
                params: AdCallbackParams,
            ) {
                // Telemetry is emitted synchronously on the calling thread, so it always comes
                // before the listener callback, which is posted to the main dispatcher.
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
                log("onMrecAdLoaded $adInfo")
                notifyListener { it.onMrecAdLoaded(adInfo) }
            }

            // The only input here is the error, so the event carries no adInfo or selection ids,
            // and logAd is false.
            override fun onAdLoadFailed(error: SiriusError) {
                lifecycleTelemetry.emit(
                    apiLifecycleEvent(
                        eventName = "api-ad-load-failed",
                        adUnit = adUnit,
                        failReason = error.toApiLoadFailReason(),
                        logAd = false,
                    ),
                )

                // Converted once so that the log line and the listener see the same error object.
                val loadError = error.toLoadError()

                log("onMrecAdLoadFailed $loadError")
                notifyListener { it.onMrecAdLoadFailed(loadError) }
            }
        }

    /**
     * One host view is created per unit and reused by every public show call; its MREC size is
     * applied only here.
     */
    private val modalHostView =
        A11ModalHostView(appContext).apply {
            applyAdSize(A11MrecSize)
        }

    /**
     * Returns the same instance as modalHostView, so a caller who adds this view to a layout sees
     * what show renders into it.
     */
    override val view: View = modalHostView

    override fun load(activity: Activity) {
        // May be null when customParameters is null or holds no floor price; the event then
        // records a null floorPrice.
        val floorPrice = customParameters.getFloorPrice()
        lifecycleTelemetry.emit(
            apiLifecycleEvent(
                eventName = "api-ad-load",
                adUnit = adUnit,
                floorPrice = floorPrice?.toDouble(),
            ),
        )
        log("load()")
        // The activity and a toMap copy of the parameters are set before selection starts. Later
        // changes to the caller's map therefore do not reach this selection.
        selectorController.setActivity(activity)
        selectorController.setCustomParameters(customParameters?.toMap())
        // Launched with appScope's own dispatcher, so load returns at once and the outcome arrives
        // only through o7LoadCallback.
        appScope.launch {
            selectorController.startSelectionWhenAppInStartedState(activity, o7LoadCallback)
        }
    }

    override fun show(activity: Activity) {
        log("show()")
        selectorController.setActivity(activity)
        // No load state is checked here. Success or failure is reported only through
        // o7ShowCallback.
        displayController.show(activity, modalHostView, o7ShowCallback)
    }

    private val o7ShowCallback =
        object : O7AdsShowCallback {
            // onAdWillShow, onAdDismissed and onOfflineAdClicked are only logged internally: they
            // emit no telemetry and do not notify the listener.
            override fun onAdWillShow(adInfo: AdInfo) {
                logInternalV("[internal] onAdWillShow $adInfo")
            }

            override fun onAdShown(
                adInfo: AdInfo,
                params: AdCallbackParams,
            ) {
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
                log("onMrecAdShown $adInfo")
                notifyListener { it.onMrecAdShown(adInfo) }
            }

            // adInfo can be null here, and it is passed as is to both the telemetry event and the
            // listener.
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

                // Converted once and shared by the log line and the listener.
                val showError = error.toShowError()

                log("onMrecAdShowFailed adInfo=$adInfo error=$showError")
                notifyListener { it.onMrecAdShowFailed(adInfo, showError) }
            }

            override fun onAdDismissed(
                adInfo: AdInfo,
                params: AdCallbackParams,
            ) {
                logInternalV("[internal] onAdDismissed adInfo=$adInfo")
            }

            override fun onAdClicked(
                adInfo: AdInfo,
                params: AdCallbackParams,
            ) {
                lifecycleTelemetry.emit(
                    apiLifecycleEvent(
                        eventName = "api-ad-clicked",
                        adUnit = adUnit,
                        adInfo = adInfo,
                        selectionId = params.selectionId,
                        cacherId = params.cacherId,
                    ),
                )
                log("onMrecAdClicked $adInfo")
                notifyListener { it.onMrecAdClicked(adInfo) }
            }

            override fun onOfflineAdClicked(adUnits: AdUnits) {
                logInternalV("onOfflineAdClicked")
            }

            // Expanded and collapsed events are recorded in telemetry only; the listener has no
            // matching callback.
            override fun onAdExpanded(
                adInfo: AdInfo,
                params: AdCallbackParams,
            ) {
                lifecycleTelemetry.emit(
                    apiLifecycleEvent(
                        eventName = "api-ad-expanded",
                        adUnit = adUnit,
                        adInfo = adInfo,
                        selectionId = params.selectionId,
                        cacherId = params.cacherId,
                    ),
                )
            }

            override fun onAdCollapsed(
                adInfo: AdInfo,
                params: AdCallbackParams,
            ) {
                lifecycleTelemetry.emit(
                    apiLifecycleEvent(
                        eventName = "api-ad-collapsed",
                        adUnit = adUnit,
                        adInfo = adInfo,
                        selectionId = params.selectionId,
                        cacherId = params.cacherId,
                    ),
                )
            }

            override fun onAdRevenue(
                adInfo: AdInfo,
                params: AdCallbackParams,
            ) {
                // When the impression value is null, a warning is logged and the method returns
                // early. Neither revenue telemetry nor the listener's onMrecAdRevenue happens for
                // that event.
                val impressionValue = adInfo.adImpressionValue ?: run {
                    logW("onMrecAdRevenue adImpressionValue is null!")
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
                log("onMrecAdRevenue $adInfo")
                notifyListener { it.onMrecAdRevenue(adInfo) }
            }
        }

    /**
     * Runs after the property initializers declared above it. Assigning here replaces any
     * show-lifecycle listener the display controller already had.
     */
    init {
        displayController.adShowLifecycleListener = selectorController
    }

    private fun log(log: String) {
        // Public-facing debug log, prefixed with the ad unit so lines from different units can be
        // told apart.
        Timber.client("api").d("[MRecApi] $adUnit $log")
    }

    private fun logW(log: String) {
        Timber.client("api").w("[MRecApi] $adUnit $log")
    }

    /**
     * Unlike the public load, this suspends in the caller's coroutine instead of launching. It
     * does not pass customParameters to the selector, and it reports to the supplied callback
     * rather than to listener.
     */
    @Deprecated("Used only in tests.")
    override suspend fun load(
        activity: Activity,
        o7AdsLoadCallback: O7AdsLoadCallback,
    ) {
        val floorPrice = customParameters.getFloorPrice()
        lifecycleTelemetry.emit(
            apiLifecycleEvent(
                eventName = "api-ad-load",
                adUnit = adUnit,
                floorPrice = floorPrice?.toDouble(),
            ),
        )
        // Logged on the internal channel, not the client one used by the public load.
        logInternalV("[internal] load()")
        selectorController.setActivity(activity)
        selectorController.startSelectionWhenAppInStartedState(activity, o7AdsLoadCallback)
    }

    private fun logInternalV(log: String) {
        // Verbose logging on the internal channel, used for events that never reach the listener.
        Timber.internal("api").v("[MRecApi] $adUnit $log")
    }

    /**
     * Renders into the caller's hostView instead of modalHostView, and reports to the supplied
     * callback, so listener is not notified.
     */
    @Deprecated("Used only in tests.")
    override fun show(
        hostView: A11ModalHostView,
        activity: Activity,
        o7AdsShowCallback: O7AdsShowCallback,
    ) {
        logInternalV("[internal] show()")
        selectorController.setActivity(activity)
        displayController.show(activity, hostView, o7AdsShowCallback)
    }
}
