/*
 * Turns an ad adapter's lifecycle signals into telemetry events sent through
 * appServices.lifecycleTelemetry and forwards them to the registered load, processor-load and show
 * callbacks. The dispatch methods do both, while the track methods only emit telemetry. Boolean
 * flags make the loaded, load-failed, shown, shown-for-callback, show-failed, completed and
 * dismissed signals take effect once until resetDispatcher or cleanup clears them. Track and
 * dispatch methods share the loaded and load-failed flags, so whichever runs first suppresses the
 * other. A shown-for-callback signal that arrives before a show callback is set is held back and
 * delivered when setAdAdapterShowCallback attaches one.
 */
package com.elvelin.inventory.navidad.core.adapters.dispatcher

import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.errors.ShowCode
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterCallbackDispatcherParams
import com.elvelin.inventory.navidad.core.adapters.AdAdapterLoadCallback
import com.elvelin.inventory.navidad.core.adapters.AdAdapterProcessorLoadCallback
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.filters.AdapterFilter
import com.elvelin.inventory.navidad.core.common.AdapterFilters
import com.elvelin.inventory.navidad.core.events.types.dispatchWithWait
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.logging.logger
import java.math.BigDecimal
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/**
 * Open base implementation; one instance keeps per-ad state in its flags, so reusing it for
 * another ad needs resetDispatcher or cleanup first.
 */
open class BaseAdAdapterCallbackDispatcher(
    private val appServices: AppServices,
) : AdAdapterCallbackDispatcher {
    /**
     * Guards both load callback fields; callbacks are invoked while it is held, so another thread
     * calling a setter or cleanup waits until the callback returns. Because it is reentrant, a
     * callback that calls back into a setter on the same thread does not deadlock.
     */
    private val adAdapterLoadCallbackLock: Lock = ReentrantLock()
    private var adAdapterLoadCallback: AdAdapterLoadCallback? = null
    private var adAdapterProcessorLoadCallback: AdAdapterProcessorLoadCallback? = null
    /**
     * Not guarded by the lock, unlike the load callbacks; read and written directly by the
     * show-side methods and cleanup.
     */
    private var _adAdapterShowCallback: AdAdapterShowCallback? = null
    private var adAlreadyLoaded = false
    private var adAlreadyLoadFailed = false
    private var adAlreadyPreloadRequestFiltered = false
    private var adAlreadyPreloaded = false
    private var adAlreadyPreloadFailed = false
    private var adAlreadyShown = false
    private var adAlreadyShowFailed = false
    private var adAlreadyClicked = false
    private var adAlreadyCompleted = false
    private var adAlreadyDismissed = false
    /**
     * Separate from adAlreadyShown: adAlreadyShown only gates the adp-ad-show telemetry, while
     * this flag gates the app's adShown() and the revenue dispatch.
     */
    private var adAlreadyShownForCallback = false
    private var adAlreadyPreloadRequested = false
    /**
     * Holds the adapter whose shown-for-callback signal arrived with no show callback set; the
     * adAlreadyShownForCallback flag keeps a second signal from overwriting it. Cleared by
     * resetDispatcher and when setAdAdapterShowCallback flushes it.
     */
    private var pendingAdShownAdapter: BaseAdAdapter? = null
    /**
     * Non-null view of the show callback; throws if read while none is set, so callers check
     * _adAdapterShowCallback first.
     */
    val adAdapterShowCallback: AdAdapterShowCallback
        get() = _adAdapterShowCallback!!

    /**
     * True once dispatchAdLoaded, trackAdLoaded or trackHbLoaderAdLoaded has claimed the shared
     * loaded flag.
     */
    override fun isAdLoaded(): Boolean = adAlreadyLoaded

    init {
        resetDispatcher()
    }

    /**
     * Clears only the once-only flags and the buffered adapter; registered callbacks stay in
     * place. cleanup also drops the callbacks.
     */
    override fun resetDispatcher() {
        adAlreadyClicked = false
        adAlreadyLoaded = false
        adAlreadyLoadFailed = false
        adAlreadyShown = false
        adAlreadyShowFailed = false
        adAlreadyDismissed = false
        adAlreadyCompleted = false
        adAlreadyShownForCallback = false
        adAlreadyPreloadRequested = false
        adAlreadyPreloadRequestFiltered = false
        adAlreadyPreloaded = false
        adAlreadyPreloadFailed = false
        pendingAdShownAdapter = null
    }

    override fun dispatchAdRequested(adAdapter: BaseAdAdapter) {
        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        val timestamp = adAdapter.requestContext?.adRequestedTimestamp

        // Emits a requested event with no latency and no callback; trackAdRequested is the variant
        // that adds floor price and score context.
        appServices.lifecycleTelemetry.emit(
            adapterLifecycleEvent(
                eventId = "adp-ad-requested",
                adAdapter = adAdapter,
            ),
        )
    }

    override fun dispatchAdRequestFiltered(
        adAdapter: BaseAdAdapter,
        adapterFilter: AdapterFilter,
    ) {
        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        // Calls the private overload directly, bypassing the adAlreadyLoadFailed check, so a
        // filtered request neither sets nor is blocked by the load-failed flag.
        dispatchAdLoadFailed(
            adAdapter,
            AdRequestError(AdAdapterLoadErrors.FILTERED, ""),
            adapterFilter,
        )
    }

    override fun dispatchAdLoaded(adAdapter: BaseAdAdapter) {

        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        // Passes the current flags with this event's own slot forced to true; this runs before the
        // duplicate check, so repeated signals still reach the verification.
        adAdapter.callbackVerification.testSdkVerification(true, adAlreadyShown, adAlreadyShownForCallback, adAlreadyClicked, adAlreadyDismissed)

        // The first loaded signal wins; later ones, including a later trackAdLoaded, are dropped.
        if (adAlreadyLoaded) {
            logger().debug("Ad already loaded, ignore others.")
            return
        }

        // Set before the callback check, so if no load callback is registered this load is
        // consumed and adLoaded is never delivered for this cycle.
        adAlreadyLoaded = true

        adAdapterLoadCallbackLock.lock()
        try {
            if (adAdapterLoadCallback != null) {

                // Latency is load-resolved minus requested time, e.g. requested 1000 and resolved
                // 1450 gives 450 ms; null when the adapter has no request context.
                val timestamp = adAdapter.requestContext?.adLoadResolvedTimestamp?.minus(adAdapter.requestContext!!.adRequestedTimestamp)

                appServices.lifecycleTelemetry.emit(
                    adapterLifecycleEvent(
                        eventId = "adp-ad-loaded",
                        adAdapter = adAdapter,
                        latencyMs = timestamp,
                        logAd = true,
                    ),
                )

                // Runs under the lock, so a slow callback holds up the setters and cleanup on
                // other threads.
                adAdapterLoadCallback!!.adLoaded(adAdapter)
            } else {
                logger().debug("adAdapterLoadCallback = null")
            }
        } finally {
            adAdapterLoadCallbackLock.unlock()
        }
    }

    override fun dispatchAdLoadFailed(
        adAdapter: BaseAdAdapter,
        error: AdRequestError?,
    ) {
        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        // Only the first failure per cycle is reported; this flag is shared with
        // trackAdLoadFailed.
        if (adAlreadyLoadFailed) {
            logger().debug("Ad already load failed, ignore others.")
            return
        }

        adAlreadyLoadFailed = true

        dispatchAdLoadFailed(adAdapter, error, null)
    }

    /**
     * Emits either a filtered event or a load-failure event, then tells the load callback, all
     * under the lock. Nothing is emitted or forwarded when no load callback is set.
     */
    private fun dispatchAdLoadFailed(
        adAdapter: BaseAdAdapter,
        adRequestError: AdRequestError?,
        adapterFilter: AdapterFilter?,
    ) {
        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        adAdapterLoadCallbackLock.lock()
        try {
            if (adAdapterLoadCallback != null) {

                val timestamp = adAdapter.requestContext?.adLoadResolvedTimestamp?.minus(
                    adAdapter.requestContext!!.adRequestedTimestamp,
                )

                // Filtered requests only report the filter reason; no latency is attached.
                if (adRequestError?.adAdapterLoadError == AdAdapterLoadErrors.FILTERED) {
                    // For no-connection filtering only the first adapter in a selection context
                    // emits; later ones return here, and the load callback is not told about them
                    // either.
                    if (adAdapter.requestContext != null && isAlreadyNoConnectionFiltered(adapterFilter?.filterReason, adAdapter.requestContext!!, adAdapter)) {
                        return
                    }

                    // skip offline ads that are already in storage
                    if (adAdapter.isOfflineAd && "already-in-storage" == adapterFilter?.filterReason) {
                        logger().debug("Not firing filtered event for [already-in-storage] for offline ads")
                        // This early return also skips adLoadFailed on the load callback.
                        return
                    }

                    appServices.lifecycleTelemetry.emit(
                        adapterLifecycleEvent(
                            eventId = "int-ad-request-filtered",
                            adAdapter = adAdapter,
                            filterReason = adapterFilter?.filterReason,
                        ),
                    )
                } else {
                    // Reason is dropped for NO_FILL because the event id already says it: NO_FILL
                    // gives adp-ad-load-nofill with reason null, any other error gives
                    // adp-ad-load-failed with its reason string.
                    val loadFailReason = adRequestError?.adAdapterLoadError?.reason
                    appServices.lifecycleTelemetry.emit(
                        adapterLifecycleEvent(
                            eventId = loadFailEventId(loadFailReason),
                            adAdapter = adAdapter,
                            latencyMs = timestamp,
                            reason = loadFailReason.takeIf { it != AdAdapterLoadErrors.NO_FILL.reason },
                            errorMessage = adRequestError?.errorMessage,
                        ),
                    )
                }

                // TIMEOUT failures still emit telemetry, but the load callback is not told; every
                // other error, including FILTERED, is forwarded.
                if (adRequestError?.adAdapterLoadError != AdAdapterLoadErrors.TIMEOUT) {
                    adAdapterLoadCallback!!.adLoadFailed(adAdapter, adRequestError?.adAdapterLoadError)
                }
            } else {
                logger().debug("adAdapterLoadCallback = null")
            }
        } finally {
            adAdapterLoadCallbackLock.unlock()
        }
    }

    override fun dispatchAdShown(adAdapter: BaseAdAdapter) {
        // Same as the sequenced overload with no sequence.
        dispatchAdShown(adAdapter, null)
    }

    override fun dispatchAdShown(adAdapter: BaseAdAdapter, sequence: Int?) {
        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        // Passes the current flags with the shown slot forced to true, before the duplicate check.
        adAdapter.callbackVerification.testSdkVerification(adAlreadyLoaded, true, adAlreadyShownForCallback, adAlreadyClicked, adAlreadyDismissed)

        if (adAlreadyShown) {
            logger().debug("Ad already shown, ignore others.")
            return
        }

        // Set even when no show callback is registered, so an ad shown before a callback is
        // attached never emits adp-ad-show later.
        adAlreadyShown = true

        // Only telemetry here; the app's adShown() comes from dispatchAdShownForCallback.
        if (_adAdapterShowCallback != null) {

            // Without a request context no show event is emitted at all.
            val requestContext = adAdapter.requestContext ?: return

            val timestamp = requestContext.let {
                // Latency runs from the context's stored baseline to show resolution.
                it.adShowResolvedTimestamp - it.storedBaseline()
            }

            appServices.lifecycleTelemetry.emit(
                adapterLifecycleEvent(
                    eventId = "adp-ad-show",
                    adAdapter = adAdapter,
                    latencyMs = timestamp,
                    logAd = true,
                ),
            )
        } else {
            logger().debug("adAdapterShowCallback = null")
        }
    }

    override fun dispatchAdShownForCallback(adAdapter: BaseAdAdapter) {
        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        // Passes the current flags with the shown-for-callback slot forced to true, before the
        // duplicate check.
        adAdapter.callbackVerification.testSdkVerification(adAlreadyLoaded, adAlreadyShown, true, adAlreadyClicked, adAlreadyDismissed)

        if (adAlreadyShownForCallback) {
            logger().debug("Ad already shown for callback, ignore others.")
            return
        }

        // Set before buffering, so a repeated signal while still buffered cannot replace the
        // pending adapter.
        adAlreadyShownForCallback = true

        if (_adAdapterShowCallback != null) {
            deliverAdShownForCallback(adAdapter)
        } else {
            logger().debug("adAdapterShowCallback = null; buffering ad-shown-callback")
            pendingAdShownAdapter = adAdapter
        }
    }

    // Emits the ad-shown-callback frame, the app's adShown(), and onRevenue. Shared by the
    // immediate path and the flush in setAdAdapterShowCallback.
    private fun deliverAdShownForCallback(adAdapter: BaseAdAdapter) {
        // Uses the current time rather than a stored timestamp, so on the flush path the latency
        // includes the time spent waiting for a show callback.
        val timestamp = adAdapter.requestContext?.let {
            System.currentTimeMillis() - it.storedBaseline()
        }

        appServices.lifecycleTelemetry.emit(
            adapterLifecycleEvent(
                eventId = "adp-ad-shown-callback",
                adAdapter = adAdapter,
                latencyMs = timestamp,
            ),
        )

        // The telemetry above fires even without a request context, but adShown and revenue need
        // one.
        val requestContext = adAdapter.requestContext ?: return

        logger().debug("[ad-info] Dispatching wait from ad-shown-callback callback ${requestContext.adUnit}:${adAdapter.adProviderId}")

        // Callers reach this only with a show callback set, so the non-null getter does not throw
        // here.
        adAdapterShowCallback.adShown(adAdapter)

        // The lambda reads _adAdapterShowCallback again when revenue arrives, so if cleanup has
        // cleared it by then, onRevenue is skipped instead of failing.
        dispatchWithWait(appServices, adAdapter) { revenueInfo ->
            _adAdapterShowCallback?.onRevenue(adAdapter, revenueInfo)
        }
    }

    override fun dispatchAdShowFailed(
        adAdapter: BaseAdAdapter,
        error: AdShowError?,
        siriusError: SiriusError?,
    ) {
        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        // Only the first show failure per cycle is handled.
        if (adAlreadyShowFailed) {
            logger().debug("Ad already show failed, ignore others.")
            return
        }

        // Set even without a show callback, so a failure seen before a callback is attached is not
        // reported later.
        adAlreadyShowFailed = true

        if (_adAdapterShowCallback != null) {

            // Latency runs from the stored baseline to show resolution; null without a request
            // context.
            val timestamp = adAdapter.requestContext?.let {
                it.adShowResolvedTimestamp - it.storedBaseline()
            }

            val reason = error?.adAdapterShowErrors?.reason
            appServices.lifecycleTelemetry.emit(
                adapterLifecycleEvent(
                    eventId = "adp-ad-show-failed",
                    adAdapter = adAdapter,
                    latencyMs = timestamp,
                    reason = reason,
                    errorMessage = error?.errorMessage,
                    logAd = true,
                ),
            )

            // Error chosen in order: the explicit siriusError, then the converted adapter error,
            // then ShowCode.UNKNOWN when both are null.
            adAdapterShowCallback.adShowFailed(adAdapter, siriusError ?: error?.toSiriusError() ?: SiriusError(ShowCode.UNKNOWN))
        } else {
            logger().debug("adAdapterShowCallback = null")
        }
    }

    /**
     * Maps the adapter-layer [AdShowError] to the public [SiriusError],
     * preserving the human-readable `errorMessage` when the adapter supplied one,
     * else falling back to the adapter error's reason string.
     */
    private fun AdShowError.toSiriusError(): SiriusError {
        // Used as an expression with no else branch, so adding a value to AdAdapterShowErrors will
        // not compile until it is mapped here.
        val code = when (adAdapterShowErrors) {
            AdAdapterShowErrors.AD_NOT_READY -> ShowCode.AD_NOT_READY
            AdAdapterShowErrors.AD_EXPIRED -> ShowCode.AD_EXPIRED
            AdAdapterShowErrors.AD_INCOMPLETE -> ShowCode.AD_INCOMPLETE
            AdAdapterShowErrors.OTHER -> ShowCode.UNKNOWN
        }
        // Example: AD_EXPIRED with a null errorMessage gives ShowCode.AD_EXPIRED with the enum's
        // reason string as the message.
        return SiriusError(
            code = code,
            message = errorMessage ?: adAdapterShowErrors.reason,
        )
    }

    /**
     * Clicks are not deduplicated: every click emits telemetry and reaches adClicked.
     */
    override fun dispatchAdClicked(adAdapter: BaseAdAdapter) {
        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        // Passes the current flags with the clicked slot forced to true.
        adAdapter.callbackVerification.testSdkVerification(adAlreadyLoaded, adAlreadyShown, adAlreadyShownForCallback, true, adAlreadyDismissed)

        if (_adAdapterShowCallback != null) {

            val requestContext = adAdapter.requestContext

            // Latency is click time minus show resolution, e.g. shown at 2000 and clicked at 5300
            // gives 3300 ms.
            val timestamp = requestContext?.let {
                it.adClickedTimestamp - it.adShowResolvedTimestamp
            }

            appServices.lifecycleTelemetry.emit(
                adapterLifecycleEvent(
                    eventId = "adp-ad-clicked",
                    adAdapter = adAdapter,
                    latencyMs = timestamp,
                ),
            )

            _adAdapterShowCallback?.adClicked(adAdapter)
        } else {
            logger().debug("adAdapterShowCallback = null")
        }

        // Set last, so the verification for the first click already received true through its
        // argument while earlier events saw false.
        adAlreadyClicked = true
    }

    override fun dispatchAdCompleted(adAdapter: BaseAdAdapter) {
        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        // Only the first completion per cycle is handled.
        if (adAlreadyCompleted) {
            logger().debug("Ad already completed, ignore others.")
            return
        }

        adAlreadyCompleted = true

        val requestContext = adAdapter.requestContext

        // Latency is reward time minus show resolution.
        val timestamp = requestContext?.let {
            it.adRewardedTimestamp - it.adShowResolvedTimestamp
        }

        // Unlike the other show events, this telemetry is emitted even when no show callback is
        // registered.
        appServices.lifecycleTelemetry.emit(
            adapterLifecycleEvent(
                eventId = "adp-reward-earned",
                adAdapter = adAdapter,
                latencyMs = timestamp,
            ),
        )

        _adAdapterShowCallback?.adCompleted(adAdapter)
    }

    override fun dispatchAdDismissed(adAdapter: BaseAdAdapter) {
        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        // Passes the current flags with the dismissed slot forced to true, before the duplicate
        // check.
        adAdapter.callbackVerification.testSdkVerification(adAlreadyLoaded, adAlreadyShown, adAlreadyShownForCallback, adAlreadyClicked, true)

        if (adAlreadyDismissed) {
            logger().debug("Ad already dismissed, ignore others.")
            return
        }

        // Set even without a show callback, so a dismissal seen before a callback is attached is
        // not reported later.
        adAlreadyDismissed = true

        if (_adAdapterShowCallback != null) {

            val requestContext = adAdapter.requestContext

            // Not firing for BANNER and MREC ad.
            if (requestContext != null && requestContext.adUnit.type != AdTypes.BANNER && requestContext.adUnit.type != AdTypes.MREC) {
                val timestamp = requestContext.let {
                    // Latency is ad-end time minus show resolution.
                    it.adEndedTimestamp - it.adShowResolvedTimestamp
                }

                appServices.lifecycleTelemetry.emit(
                    adapterLifecycleEvent(
                        eventId = "adp-ad-closed",
                        adAdapter = adAdapter,
                        latencyMs = timestamp,
                    ),
                )
            }

            _adAdapterShowCallback?.adDismissed(adAdapter)
        } else {
            logger().debug("adAdapterShowCallback = null")
        }
    }

    override fun dispatchAdExpanded(adAdapter: BaseAdAdapter) {
        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        // Without a request context nothing happens: no timestamp, no event and no onAdExpanded.
        adAdapter.requestContext?.let { requestContext ->
            requestContext.adExpandedTimestamp = System.currentTimeMillis()

            appServices.lifecycleTelemetry.emit(
                adapterLifecycleEvent(
                    eventId = "adp-ad-expanded",
                    adAdapter = adAdapter,
                ),
            )

            _adAdapterShowCallback?.onAdExpanded(adAdapter)
        }
    }

    override fun dispatchAdCollapsed(adAdapter: BaseAdAdapter) {
        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        // Without a request context nothing happens, including onAdCollapsed.
        adAdapter.requestContext?.let { requestContext ->
            val dwellMs = requestContext.adExpandedTimestamp
                .takeIf { it > 0L }
                ?.let { System.currentTimeMillis() - it }

            appServices.lifecycleTelemetry.emit(
                adapterLifecycleEvent(
                    eventId = "adp-ad-collapsed",
                    adAdapter = adAdapter,
                    latencyMs = dwellMs,
                ),
            )

            _adAdapterShowCallback?.onAdCollapsed(adAdapter)
        }
    }

    /**
     * Returns true only when the reason is no-connection and the selection context is already
     * flagged, telling the caller to suppress its event. On the first no-connection filter it
     * returns false after swapping in a new context with the flag set. Any other reason returns
     * false and changes nothing.
     */
    private fun isAlreadyNoConnectionFiltered(
        adapterFilterReason: String?,
        requestContext: RequestContext,
        adAdapter: AdAdapter,
    ): Boolean {
        // NO_CONNECTION filter reason
        if ("no-connection" == adapterFilterReason) {

            val selectionContext = requestContext.selectionContext
            if (selectionContext.isAlreadyNoConnectionFilteredAdapter) {
                logger().debug("Not firing filtered event for [no-connection] for other than first provider")
                return true
            } else {
                // The flag lives on a copy of the selection context, since the existing one is not
                // modified here.
                val newSelectionContext = requestContext.selectionContext.copy(isAlreadyNoConnectionFilteredAdapter = true)
                // Only the listed fields are carried into the new RequestContext; any other
                // property gets whatever the constructor gives it.
                adAdapter.requestContext =
                    RequestContext(
                        requestId = requestContext.requestId,
                        selectionContext = newSelectionContext,
                        requestIndex = requestContext.requestIndex,
                        adUnit = requestContext.adUnit,
                        rtbContexts = requestContext.rtbContexts,
                        adjustmentFactor = requestContext.adjustmentFactor,
                    )
            }
        }
        return false
    }

    /**
     * Drops both load callbacks and clears the flags under the lock, so no load callback runs
     * midway through; the show callback is cleared after the lock is released.
     */
    override fun cleanup() {
        logger().debug("cleanup()")

        adAdapterLoadCallbackLock.lock()
        try {
            adAdapterLoadCallback = null
            adAdapterProcessorLoadCallback = null
            // Also discards any buffered shown-for-callback adapter, so it is never delivered.
            resetDispatcher()
        } finally {
            adAdapterLoadCallbackLock.unlock()
        }
        _adAdapterShowCallback = null
    }

    /**
     * Takes the lock so the swap cannot happen while a load callback is running on another thread.
     */
    override fun setAdAdapterLoadCallback(callback: AdAdapterLoadCallback?) {
        adAdapterLoadCallbackLock.lock()
        try {
            adAdapterLoadCallback = callback
        } finally {
            adAdapterLoadCallbackLock.unlock()
        }
    }

    override fun setAdAdapterShowCallback(callback: AdAdapterShowCallback?) {
        // Assigned before the flush because deliverAdShownForCallback reads it through the
        // non-null getter.
        _adAdapterShowCallback = callback
        // Flush a buffered show-callback + revenue once a listener is attached.
        val pending = pendingAdShownAdapter
        if (callback != null && pending != null) {
            // Cleared before delivery, so a callback that calls this setter again cannot deliver
            // the same adapter twice.
            pendingAdShownAdapter = null
            deliverAdShownForCallback(pending)
        }
    }

    /**
     * Same locking as the load callback setter.
     */
    override fun setAdAdapterProcessorLoadCallback(callback: AdAdapterProcessorLoadCallback?) {
        adAdapterLoadCallbackLock.lock()
        try {
            adAdapterProcessorLoadCallback = callback
        } finally {
            adAdapterLoadCallbackLock.unlock()
        }
    }

    /**
     * Forwards to the processor load callback only; it emits no telemetry and does not touch the
     * flags.
     */
    override fun invokeAdLoaded(adAdapter: BaseAdAdapter) {
        adAdapterLoadCallbackLock.lock()
        try {
            if (adAdapterProcessorLoadCallback != null) {
                adAdapterProcessorLoadCallback!!.adLoaded(adAdapter)
            } else {
                logger().debug("adAdapterLoadCallback = null")
            }
        } finally {
            adAdapterLoadCallbackLock.unlock()
        }
    }

    /**
     * Forwards the full error to the processor callback only; like invokeAdLoaded, it emits no
     * telemetry and does not touch the flags.
     */
    override fun invokeAdLoadFailed(
        adAdapter: BaseAdAdapter,
        error: AdRequestError,
    ) {
        adAdapterLoadCallbackLock.lock()
        try {
            adAdapterProcessorLoadCallback?.adLoadFailed(adAdapter, error)
        } finally {
            adAdapterLoadCallbackLock.unlock()
        }
    }

    /**
     * Telemetry only, with bidding context attached; nothing is emitted without a request context.
     */
    override fun trackAdRequested(
        adAdapter: AdAdapter,
        params: AdAdapterCallbackDispatcherParams?,
        floorPriceEventData: Map<String, Any>?,
        floorPrice: BigDecimal?,
        externalFloorPrice: BigDecimal?,
    ) {
        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        val requestContext = adAdapter.requestContext ?: return
        val timestamp = requestContext.adRequestedTimestamp

        appServices.lifecycleTelemetry.emit(
            adapterLifecycleEvent(
                eventId = "adp-ad-requested",
                adAdapter = adAdapter,
                floorPrice = (floorPrice ?: externalFloorPrice)?.toDouble(),
                context = lifecycleContextJson(
                    score = params?.score,
                    scoreAdjustmentFactor = params?.scoreAdjustmentFactor,
                    floorPriceData = floorPriceEventData,
                ),
            ),
        )
    }

    /**
     * Telemetry-only counterpart of dispatchAdLoaded that shares its loaded flag, so at most one
     * of them emits adp-ad-loaded per cycle.
     */
    override fun trackAdLoaded(
        adAdapter: AdAdapter,
        params: AdAdapterCallbackDispatcherParams?,
    ) {
        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        // The context check comes before the flag, so a call without a context does not consume
        // the loaded flag.
        val requestContext = adAdapter.requestContext ?: return

        if (adAlreadyLoaded) {
            logger().debug("Ad already loaded, ignore others.")
            return
        }

        adAlreadyLoaded = true

        // Latency is load-resolved minus requested time.
        val timestamp = requestContext.adLoadResolvedTimestamp.minus(requestContext.adRequestedTimestamp)

        appServices.lifecycleTelemetry.emit(
            adapterLifecycleEvent(
                eventId = "adp-ad-loaded",
                adAdapter = adAdapter,
                latencyMs = timestamp,
                logAd = true,
            ),
        )
    }

    /**
     * Not gated by any once-only flag; each unsuppressed filter emits its own event.
     */
    override fun trackAdRequestFiltered(
        adAdapter: AdAdapter,
        adapterFilter: AdapterFilter,
    ) {
        val requestContext = adAdapter.requestContext ?: return

        if (isAlreadyNoConnectionFiltered(adapterFilter.filterReason, requestContext, adAdapter)) {
            return
        }

        // skip offline ads that are already in storage
        if (adAdapter.isOfflineAd && "already-in-storage" == adapterFilter.filterReason) {
            logger().debug("Not firing filtered event for [already-in-storage] for offline ads")
            return
        }

        // Filters of type HB_DATA_FILTER emit nothing; the dispatch path has no such check.
        if (adapterFilter.adapterFilterType == AdapterFilters.HB_DATA_FILTER) {
            logger().debug("Not firing filtered event for missing hb data")
            return
        }

        appServices.lifecycleTelemetry.emit(
            adapterLifecycleEvent(
                eventId = "int-ad-request-filtered",
                adAdapter = adAdapter,
                filterReason = adapterFilter.filterReason,
            ),
        )
    }

    /**
     * Telemetry-only counterpart of dispatchAdLoadFailed that shares its failed flag. The event id
     * and reason follow the same NO_FILL rule, and TIMEOUT gets no special case.
     */
    override fun trackAdLoadFailed(
        adAdapter: AdAdapter,
        error: AdRequestError?,
        params: AdAdapterCallbackDispatcherParams?,
    ) {
        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        // Checked before the flag, so a call without a context leaves the flag untouched.
        val requestContext = adAdapter.requestContext ?: return

        if (adAlreadyLoadFailed) {
            logger().debug("Ad already load failed, ignore others.")
            return
        }

        adAlreadyLoadFailed = true

        val rawReason = error?.adAdapterLoadError?.reason
        appServices.lifecycleTelemetry.emit(
            adapterLifecycleEvent(
                eventId = loadFailEventId(rawReason),
                adAdapter = adAdapter,
                latencyMs = requestContext.adLoadResolvedTimestamp
                    .minus(requestContext.adRequestedTimestamp),
                reason = rawReason.takeIf { it != AdAdapterLoadErrors.NO_FILL.reason },
                errorMessage = error?.errorMessage,
            ),
        )
    }

    override fun trackHbLoaderAdRequested(adAdapter: AdAdapter) {
        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        // Used only as a gate: with no request context the event is not emitted.
        adAdapter.requestContext ?: return

        appServices.lifecycleTelemetry.emit(
            adapterLifecycleEvent(
                eventId = "adp-rtb-loader-requested",
                adAdapter = adAdapter,
            ),
        )
    }

    /**
     * Only the no-connection suppression applies here; the offline and HB-data checks of
     * trackAdRequestFiltered are not made.
     */
    override fun trackHbLoaderAdRequestFiltered(
        adAdapter: AdAdapter,
        adapterFilter: AdapterFilter,
    ) {
        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        val requestContext = adAdapter.requestContext ?: return

        if (isAlreadyNoConnectionFiltered(adapterFilter.filterReason, requestContext, adAdapter)) {
            return
        }

        appServices.lifecycleTelemetry.emit(
            adapterLifecycleEvent(
                eventId = "int-rtb-loader-request-filtered",
                adAdapter = adAdapter,
                filterReason = adapterFilter.filterReason,
            ),
        )
    }

    /**
     * Shares adAlreadyLoaded with the non-RTB loaded paths, so an earlier adp-ad-loaded also
     * suppresses this event. eventData is not read here.
     */
    override fun trackHbLoaderAdLoaded(
        adAdapter: AdAdapter,
        eventData: Map<String, String>?,
    ) {
        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        val requestContext = adAdapter.requestContext ?: return

        if (adAlreadyLoaded) {
            logger().debug("Ad already loaded, ignore others.")
            return
        }

        adAlreadyLoaded = true

        val timestamp = requestContext.adLoadResolvedTimestamp
            .minus(requestContext.adRequestedTimestamp)

        // Flagged with isRtbLoader, which the non-RTB loaded events do not set.
        appServices.lifecycleTelemetry.emit(
            adapterLifecycleEvent(
                eventId = "adp-rtb-loader-loaded",
                adAdapter = adAdapter,
                latencyMs = timestamp,
                isRtbLoader = true,
                logAd = true,
            ),
        )
    }

    /**
     * Same failure handling as trackAdLoadFailed, but with the RTB loader event ids, and it also
     * shares the adAlreadyLoadFailed flag.
     */
    override fun trackHbLoaderAdLoadFailed(
        adAdapter: AdAdapter,
        error: AdRequestError?,
    ) {
        logger().debug("AdAdapter = ${adAdapter.adProviderId}")

        val requestContext = adAdapter.requestContext ?: return

        if (adAlreadyLoadFailed) {
            logger().debug("Ad already hb load failed, ignore others.")
            return
        }

        adAlreadyLoadFailed = true

        val failReason = error?.adAdapterLoadError?.reason
        appServices.lifecycleTelemetry.emit(
            adapterLifecycleEvent(
                eventId = rtbLoadFailEventId(failReason),
                adAdapter = adAdapter,
                latencyMs = requestContext.adLoadResolvedTimestamp
                    .minus(requestContext.adRequestedTimestamp),
                reason = failReason.takeIf { it != AdAdapterLoadErrors.NO_FILL.reason },
                errorMessage = error?.errorMessage,
            ),
        )
    }

    /**
     * A null reason never equals the NO_FILL reason, so it maps to adp-ad-load-failed.
     */
    private fun loadFailEventId(failReason: String?): String =
        if (failReason == AdAdapterLoadErrors.NO_FILL.reason) "adp-ad-load-nofill" else "adp-ad-load-failed"

    /**
     * RTB loader version of the same NO_FILL split, e.g. NO_FILL gives adp-rtb-loader-nofill.
     */
    private fun rtbLoadFailEventId(failReason: String?): String =
        if (failReason == AdAdapterLoadErrors.NO_FILL.reason) "adp-rtb-loader-nofill" else "adp-rtb-loader-load-failed"
}
