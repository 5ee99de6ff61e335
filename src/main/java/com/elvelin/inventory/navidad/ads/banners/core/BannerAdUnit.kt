/*
 * Adapts a public banner API onto two controllers and hosts the ad in an A11ModalHostView. The
 * selector controller does the loading and the display controller does the showing. load() passes
 * the activity, size and custom parameters to the selector, then starts selection in appScope.
 * show() hands the host view and a show callback to the display controller. Results come back
 * through two callback objects, which emit lifecycle telemetry and then forward selected events to
 * the public listener on the main dispatcher. The init block wires the controllers to each other,
 * so display lifecycle events reach the selector and the selector can switch display auto-load on
 * or off.
 */
package com.elvelin.inventory.navidad.ads.banners.core

import android.app.Activity
import android.content.Context
import android.view.View
import com.elvelin.felis.base.logger.client
import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.api.AdCallbackParams
import com.elvelin.inventory.api.O7AdsLoadCallback
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.core.AdType
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.apiLifecycleEvent
import com.elvelin.inventory.navidad.ads.banners.BannerAdDisplayController
import com.elvelin.inventory.navidad.ads.util.toApiLoadFailReason
import com.elvelin.inventory.navidad.ads.util.toApiShowFailReason
import com.elvelin.inventory.navidad.ads.util.toLoadError
import com.elvelin.inventory.navidad.ads.util.toShowError
import com.elvelin.inventory.navidad.core.yieldoptimizer.getFloorPrice
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BannerAdListener
import com.elvelin.sirius.api.BannerAdSize
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * appContext is not kept as a property; it is only used to build the host view.
 */
internal class BannerAdUnit(
    override val adUnit: AdUnits,
    private val selectorController: BannerAdSelectorController,
    private val displayController: BannerAdDisplayController,
    appContext: Context,
    private val appScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val lifecycleTelemetry: LifecycleTelemetryService,
) : AdType.Banner {
    /**
     * Read again on every load, both for the floor price and as a copy handed to the selector, so
     * edits made after load() only affect the next load.
     */
    override var customParameters: Map<String, Any>? = null
    /**
     * Looked up when the main-dispatcher coroutine runs, not when the callback fires; if it is
     * null by then, the event is dropped.
     */
    override var listener: BannerAdListener? = null
    override var adSize: BannerAdSize = BannerAdSize.Standard
        set(value) {
            // The host view resizes at once, but the selector only receives the new size on the
            // next public load().
            field = value
            _view.applyAdSize(toA11Size(value))
        }

    /**
     * A property initializer does not run the custom setter, so the default Standard size is
     * applied here explicitly.
     */
    private val _view: A11ModalHostView =
        A11ModalHostView(appContext).apply { applyAdSize(toA11Size(adSize)) }

    /**
     * The same instance as _view, so the size changes and shown ads that _view receives are what
     * callers see after attaching it.
     */
    override val adView: View = _view

    private fun notifyListener(notify: (BannerAdListener) -> Unit) {
        // Delivery is asynchronous even when the callback already runs on the main thread, so
        // listener calls always come after the telemetry emitted before them.
        appScope.launch(mainDispatcher) { listener?.let { notify(it) } }
    }

    /**
     * Passed to selection by the public load(); each outcome is first recorded as telemetry and
     * then forwarded.
     */
    private val o7LoadCallback =
        object : O7AdsLoadCallback {
            override fun onAdLoaded(
                adInfo: AdInfo,
                params: AdCallbackParams,
            ) {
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
                logD { "onBannerAdLoaded adInfo=$adInfo" }
                notifyListener { it.onBannerAdLoaded(adInfo) }
            }

            override fun onAdLoadFailed(error: SiriusError) {
                lifecycleTelemetry.emit(
                    apiLifecycleEvent(
                        eventName = "api-ad-load-failed",
                        adUnit = adUnit,
                        failReason = error.toApiLoadFailReason(),
                    ),
                )
                // Converted once, so the log and the listener receive the same error value.
                val loadError = error.toLoadError()
                logD { "onBannerAdLoadFailed error=$loadError" }
                notifyListener { it.onBannerAdLoadFailed(loadError) }
            }
        }

    /**
     * Passed to the display controller by the public show(); only shown, show-failed, clicked and
     * revenue events reach the listener.
     */
    private val o7ShowCallback =
        object : O7AdsShowCallback {
            // Logged internally only; the listener has no will-show event.
            override fun onAdWillShow(adInfo: AdInfo) {
                logInternalV { "onAdWillShow adInfo=$adInfo" }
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
                logD { "onBannerAdShown adInfo=$adInfo" }
                notifyListener { it.onBannerAdShown(adInfo) }
            }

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
                val showError = error.toShowError()
                logD { "onBannerAdShowFailed adInfo=$adInfo error=$showError" }
                notifyListener { it.onBannerAdShowFailed(adInfo, showError) }
            }

            // Dismissal is logged internally and produces neither telemetry nor a listener call.
            override fun onAdDismissed(
                adInfo: AdInfo,
                params: AdCallbackParams,
            ) {
                logInternalV { "[internal] onAdDismissed adInfo=$adInfo" }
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
                logD { "onAdClicked adInfo=$adInfo" }
                notifyListener { it.onBannerAdClicked(adInfo) }
            }

            // Ignores its argument and only writes an internal log line.
            override fun onOfflineAdClicked(adUnits: AdUnits) {
                logInternalV { "onOfflineAdClicked)" }
            }

            // Expanded and collapsed events are recorded as telemetry but not forwarded to the
            // listener.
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
                // A revenue event without an impression value is dropped entirely: only a warning
                // is logged, with no telemetry and no listener call.
                if (adInfo.adImpressionValue == null) {
                    logW { "onBannerAdRevenue adImpressionValue is null!" }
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
                logD { "onBannerAdRevenue adInfo=$adInfo" }
                notifyListener { it.onBannerAdRevenue(adInfo) }
            }
        }

    override fun load(activity: Activity) {
        // The floor price is derived from customParameters and is used only for the telemetry
        // event; it is null when getFloorPrice finds none.
        val floorPrice = getFloorPrice(customParameters)
        lifecycleTelemetry.emit(
            apiLifecycleEvent(
                eventName = "api-ad-load",
                adUnit = adUnit,
                floorPrice = floorPrice?.toDouble(),
            ),
        )
        logD { "load()" }
        // The selector is configured before the coroutine is launched, so the selection sees the
        // activity, size and parameters as they were when load() was called.
        selectorController.setActivity(activity)
        selectorController.setAdSize(toA11Size(adSize))
        selectorController.setCustomParameters(customParameters?.toMap())
        // Launched without mainDispatcher, so the suspend selection runs in appScope's own context
        // and load() returns right away.
        appScope.launch {
            selectorController.startSelectionWhenAppInStartedState(
                activity,
                o7LoadCallback,
            )
        }
    }

    override fun show(activity: Activity) {
        logD { "show()" }
        // Show also refreshes the selector's activity, so later selection work uses the activity
        // that displayed the banner.
        selectorController.setActivity(activity)
        displayController.show(_view, activity, o7ShowCallback)
    }

    // region deprecated methods used only in tests
    @Deprecated("Used only in tests.")
    override suspend fun load(
        activity: Activity,
        o7AdsLoadCallback: O7AdsLoadCallback,
    ) {
        // Emits the same load telemetry as the public load(), but it sets neither the ad size nor
        // the custom parameters, and it suspends in the caller until selection finishes, using the
        // caller's callback.
        val floorPrice = getFloorPrice(customParameters)
        lifecycleTelemetry.emit(
            apiLifecycleEvent(
                eventName = "api-ad-load",
                adUnit = adUnit,
                floorPrice = floorPrice?.toDouble(),
            ),
        )
        logD { "[internal] load()" }
        selectorController.setActivity(activity)
        selectorController.startSelectionWhenAppInStartedState(
            activity,
            o7AdsLoadCallback,
        )
    }

    @Deprecated("Used only in tests.")
    override fun show(
        hostView: A11ModalHostView,
        activity: Activity,
        o7AdsShowCallback: O7AdsShowCallback,
    ) {
        // Same as the public show(), except that the caller supplies the host view and the
        // callback.
        logD { "[internal] show()" }
        selectorController.setActivity(activity)
        displayController.show(hostView, activity, o7AdsShowCallback)
    }

    @Deprecated("Used only in tests.")
    override suspend fun preloadBanners(
        activity: Activity,
        o7AdsLoadCallback: O7AdsLoadCallback,
    ) {
        // Starts selection directly, with no telemetry and without updating the selector's
        // activity.
        selectorController.startSelection(activity, o7AdsLoadCallback)
    }

    @Deprecated("Used only in tests.")
    override fun hide() {
        // Delegates to the display controller; the public API has no hide of its own.
        displayController.hide()
    }

    // endregion

    private fun logD(message: () -> String) {
        // Client-visible debug log, prefixed with "[BannerApi]" and the ad unit so that entries
        // from different units can be told apart.
        Timber.client("api").d("[BannerApi] $adUnit ${message()}")
    }

    private fun logW(message: () -> String) {
        // Client-visible warning log; the revenue event uses it when an impression value is
        // missing.
        Timber.client("api").w("[BannerApi] $adUnit ${message()}")
    }

    private fun logInternalV(message: () -> String) {
        // Verbose log sent to the internal logger instead of the client one.
        Timber.internal("api").v("[BannerApi] $adUnit ${message()}")
    }

    /**
     * Maps each public size onto its A11 counterpart and keeps the dimensions, e.g.
     * InlineAdaptive(widthDp = 320, maxHeightDp = 100) becomes A11 InlineAdaptive(320, 100), and
     * Standard becomes A11 Standard.
     */
    private fun toA11Size(size: BannerAdSize): A11BannerAdSize =
        when (size) {
            is BannerAdSize.AnchoredAdaptive -> A11BannerAdSize.AnchoredAdaptive(size.widthDp)
            is BannerAdSize.InlineAdaptive -> A11BannerAdSize.InlineAdaptive(size.widthDp, size.maxHeightDp)
            BannerAdSize.Standard -> A11BannerAdSize.Standard
        }

    /**
     * Runs after all property initializers, so both controllers are linked before any load() or
     * show() call can reach them.
     */
    init {
        // The selector receives the display controller's show-lifecycle events.
        displayController.adShowLifecycleListener = selectorController
        // The selector decides when the display controller auto-loads, by setting its autoLoad
        // flag through this listener.
        selectorController.setAutoLoadListener { shouldAutoLoad -> displayController.autoLoad = shouldAutoLoad }
    }
}
