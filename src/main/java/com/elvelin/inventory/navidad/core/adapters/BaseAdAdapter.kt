/*
 * Base class that mediation adapters extend, turning network SDK events into calls on a shared
 * AdAdapterCallbackDispatcher. A load starts with loadNewAd or prepareNewAd on the main thread.
 * That call stores the RequestContext, registers the load callback and calls the subclass's
 * loadAd, and the subclass then reports back through the invoke* methods. One ReentrantLock guards
 * the dispatcher during load setup, load results, timeout and cleanup, while show-side events are
 * posted to the main thread without it. The useSplitCallbackDispatcher flag on the stored
 * RequestContext decides whether load results go through the dispatcher's invoke* (processor) path
 * or its dispatch* path, and cleanup runs cleanupAdapter at most once per load.
 */
package com.elvelin.inventory.navidad.core.adapters

import android.app.Activity
import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.AdapterFilter
import com.elvelin.inventory.navidad.core.common.AdapterFilters
import com.elvelin.inventory.navidad.core.common.CallbackVerification
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.sirius.api.AdImpressionValue
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.ValuationMethod
import timber.log.Timber
import java.math.BigDecimal
import java.util.HashMap
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Base implementation that handles the dispatching of ad-related events through to listeners.
 *
 * All 3rd party adapters should extend this class and override the load method.  When events occur
 * in the underlying 3rd party mediation adapters, these should be forwarded to this class by
 * calling invoke* methods, i.e. invokeAdLoaded.
 *
 * This will dispatch those callbacks through to the adapter callbacks.
 */
abstract class BaseAdAdapter(
    override val creationContext: AdapterCreationContext,
    val appServices: AppServices,
    override val adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher
) : AdAdapter {
    /**
     * Taken from appServices at construction; all main-thread posting in this class goes through
     * it.
     */
    val taskExecutorService: TaskExecutorService = appServices.taskExecutorService

    override val adProviderId: String = creationContext.common.adProviderId
    override val adNetworkName: String = creationContext.common.adNetworkName

    /**
     * Drawn once per instance at construction, so two adapters built from the same creation
     * context still get separate ids.
     */
    val adapterInstanceId: Long = AdapterInstanceIdProvider.INSTANCE.nextId()

    override val adapterLoadTimeoutMillis: Long = creationContext.common.adapterLoadTimeoutMillis

    /**
     * Starts at the configured score but is a var, so it can be replaced after construction.
     */
    override var score: Double? = creationContext.common.score

    /**
     * Lazily created lock that guards the dispatcher's callbacks and isAdapterCleanedUp. It must
     * be reentrant because loadNewAd and onAdTimeout call cleanup while holding it, and cleanup
     * takes it again on the same thread.
     */
    private val adAdapterCallbackDispatcherLock: Lock by lazy { ReentrantLock() }

    var isMaxAdapter: Boolean = false
    override var eventMetadata: EventMetadata? = null

    override var isOfflineAd: Boolean = false

    //region [ storage parameters ]

    override val storageLoadedStates: List<AdUnitResultStates> =
        listOf(AdUnitResultStates.READY, AdUnitResultStates.DISPLAYED)

    /**
     * Results in these states count as invalid for storage; only EXPIRED is listed.
     */
    override val storageLoadInvalidStates: List<AdUnitResultStates> =
        listOf(AdUnitResultStates.EXPIRED)

    /**
     * Mutable counter exposed through AdAdapter; nothing in this class changes it.
     */
    override var storageCount: Int = 0

    /**
     * Set by getActiveAdapterFilterByAdUnit. The lazy callbackVerification reads it only once, so
     * a value set after that first read does not reach it.
     */
    var adUnit: AdUnits? = null

    //endregion

    override var requestContext: RequestContext? = null

    /**
     * Copied from the request context in loadNewAd only when that context is non-null;
     * prepareNewAd does not set it.
     */
    override var tailMediationAdjustmentFactor: Double? = null

    override var adjustmentFactor: Double? = null

    /**
     * Returns ad info for the adapter
     */
    override val adInfo: AdInfo get() {
        // adInfo is computed on each read, so it reflects whatever requestContext is stored at
        // that moment.
        val network = creationContext.common.adProviderId
        val adNetwork = creationContext.common.adNetworkName

        // look at partners, fall back to the configured revenue partner if missing
        val partner = requestContext?.revenuePartner
            ?: requestContext?.tailMediationPartner
            ?: creationContext.common.fallbackRevenuePartner

        // Price comes from the request context first, else expectedCPM converted to BigDecimal;
        // for example, no request price and expectedCPM 1.5 gives 1.5.
        val revenuePrice: BigDecimal? = requestContext?.revenuePrice
            ?: creationContext.common.expectedCPM?.toBigDecimal()

        // With no price from either source, impressionValue is null and AdInfo carries no value.
        // Otherwise the valuation method falls back request, then config, then UNKNOWN, and the
        // currency comes only from the request context and may be null.
        val impressionValue: AdImpressionValue? = revenuePrice?.let { decimal ->
            AdImpressionValue(
                requestContext?.valuationMethod
                    ?: creationContext.common.valuationMethod
                    ?: ValuationMethod.UNKNOWN,
                decimal,
                requestContext?.valuationCurrency
            )
        }

        return AdInfo(network, adNetwork, partner, impressionValue)
    }

    private fun isSplitCallbackDispatcher(): Boolean {
        // A null requestContext and a null flag both count as false, so the dispatch* path is the
        // default.
        return requestContext?.useSplitCallbackDispatcher == true
    }

    /**
     * Set true by cleanup and reset to false when a load starts, so cleanupAdapter runs at most
     * once between loads.
     */
    private var isAdapterCleanedUp = false

    /**
     * Built on first access with the adUnit present at that moment.
     */
    val callbackVerification: CallbackVerification by lazy {
        CallbackVerification(
            adNetworkName = creationContext.common.adNetworkName,
            adUnit = adUnit
        )
    }

    private fun getActiveAdapterFilter(adapterFilters: List<AdapterFilter>): AdapterFilter? {
        val filterContext = getFilterContext()

        // Filters are checked in list order and the first that reports filtered is returned; later
        // ones are not evaluated.
        for (adapterFilter in adapterFilters) {
            // Set as a side effect for each TEST_SDK_FILTER reached, even one that does not
            // filter; filters after the first match are never reached.
            if (adapterFilter.adapterFilterType == AdapterFilters.TEST_SDK_FILTER) {
                callbackVerification.testVerifySdk = true
            }

            if (adapterFilter.isFiltered(filterContext)) {
                val filterId = adapterFilter.adapterFilterType.filterId
                val filterReason = adapterFilter.filterReason
                logInternal("Adapter ${creationContext.common.adProviderId} is being filtered by $filterId because $filterReason")
                return adapterFilter
            }
        }
        return null
    }

    /**
     * Re-evaluated on every read, so the result follows the current requestContext and adUnit.
     */
    protected val activeAdapterFilter: AdapterFilter?
        get() {
            return getActiveAdapterFilter(creationContext.common.adapterFilters)
        }

    /**
     * Loads a new ad using the provided Activity.
     */
    override fun loadNewAd(
        adAdapterLoadCallback: AdAdapterLoadCallback?,
        activity: Activity,
        requestContext: RequestContext?
    ) {
        // Checked before taking the lock; callers must be on the main thread.
        taskExecutorService.ensureMainThread()

        adAdapterCallbackDispatcherLock.withLock {
            // Registered before the filter check so a filtered request is still reported to this
            // callback.
            adAdapterCallbackDispatcher.setAdAdapterLoadCallback(adAdapterLoadCallback)

            this.requestContext = requestContext

            // With a null request context the adjustment factors keep their previous values.
            if (requestContext != null)
            {
                tailMediationAdjustmentFactor = requestContext.tailMediationAdjustmentFactor
                adjustmentFactor = requestContext.adjustmentFactor
            }

            val activeAdapterFilter = getActiveAdapterFilter(creationContext.common.adapterFilters)
            if (activeAdapterFilter != null) {
                logInternal("Adapter ${creationContext.common.adProviderId} is filtered and will not be shown")
                // Filtered path: report the filter, clean up and skip loadAd; dispatchAdRequested
                // is never sent for this request.
                adAdapterCallbackDispatcher.dispatchAdRequestFiltered(this, activeAdapterFilter)
                cleanup()
                return@withLock
            }

            adAdapterCallbackDispatcher.dispatchAdRequested(this)
            // Reset only after the filter check and before loadAd, so a cleanup triggered during
            // this load still runs cleanupAdapter.
            isAdapterCleanedUp = false

            // loadAd runs with the lock held; because it is reentrant, invoke* or cleanup called
            // synchronously from loadAd on this thread do not block.
            loadAd(activity)
        }
    }

    override fun onAdTimeout(): Boolean {
        val logPrefix ="onAdTimeout()"
        logInternal("${logPrefix} - invoked")
        var isHandledSuccessfully: Boolean = false

        // tryLock instead of withLock: if another thread holds the lock, for example while
        // dispatching a load result, no timeout is delivered and false is returned.
        if (adAdapterCallbackDispatcherLock.tryLock()){
            try {
                adAdapterCallbackDispatcher.dispatchAdLoadFailed(
                    this,
                    AdRequestError(AdAdapterLoadErrors.TIMEOUT, "Adapter timed out")
                )
                // cleanup takes the same lock again, which the reentrant lock allows.
                cleanup()
            } finally {
                adAdapterCallbackDispatcherLock.unlock()
            }
            isHandledSuccessfully = true
        }
        logInternal("${logPrefix} - isHandledSuccessfully = ${isHandledSuccessfully} - Exit")

        return isHandledSuccessfully
    }

    override fun getActiveAdapterFilter(requestContext: RequestContext): AdapterFilter? {
        // Stores the context so the filter check and later adInfo reads use it.
        this.requestContext = requestContext
        return activeAdapterFilter
    }

    override fun getActiveAdapterFilterByAdUnit(adUnit: AdUnits): AdapterFilter? {
        // Stores the ad unit, then re-runs the whole filter list.
        this.adUnit = adUnit
        return activeAdapterFilter
    }

    /**
     * Loads a new ad using the provided Activity.
     */
    override fun prepareNewAd(
        adAdapterLoadCallback: AdAdapterProcessorLoadCallback?,
        activity: Activity,
        requestContext: RequestContext
    ) {
        logInternal("prepareNewAd")
        taskExecutorService.ensureMainThread()

        adAdapterCallbackDispatcherLock.withLock {
            // Reset before registering the processor callback so dispatcher state from an earlier
            // load is dropped.
            adAdapterCallbackDispatcher.resetDispatcher()
            adAdapterCallbackDispatcher.setAdAdapterProcessorLoadCallback(adAdapterLoadCallback)

            // Only the split dispatch reaches the processor callback; the processor tracks the
            // telemetry itself.
            requestContext.useSplitCallbackDispatcher = true
            // The flag is set on the context before it is stored, so invoke* takes the split path
            // for this load. Unlike loadNewAd, there is no filter check and no dispatchAdRequested
            // here.
            this.requestContext = requestContext
            isAdapterCleanedUp = false

            loadAd(activity)
        }
    }

    /**
     * Send ad loaded event to registered AdAdapterLoadCallback callback
     */
    fun invokeAdLoaded() {
        logInternal("invokeAdLoaded")
        adAdapterCallbackDispatcherLock.withLock {
            // Runs on the caller's thread under the lock and picks the split or regular dispatcher
            // entry for this load.
            if (isSplitCallbackDispatcher()) {
                adAdapterCallbackDispatcher.invokeAdLoaded(this)
            } else {
                adAdapterCallbackDispatcher.dispatchAdLoaded(this)
            }
        }
    }

    /**
     * Send ad load failed event to registered AdAdapterLoadCallback callback
     */
    fun invokeAdLoadFailed(adRequestError: AdRequestError) {
        logInternal("invokeAdLoadFailed ${adRequestError}")
        adAdapterCallbackDispatcherLock.withLock {
            // The lock is held only while posting; the dispatch runs later on the main thread and
            // reads the split flag at that time.
            taskExecutorService.executeTaskOnMainThread {
                if (isSplitCallbackDispatcher()) {
                    adAdapterCallbackDispatcher.invokeAdLoadFailed(this, adRequestError)
                } else {
                    adAdapterCallbackDispatcher.dispatchAdLoadFailed(this, adRequestError)

                    // Only the regular path cleans up after a failure; on the split path the
                    // adapter is not cleaned up here.
                    cleanup()
                }
            }
        }
    }

    /**
     * Send ad shown event to registered AdAdapterShowCallback callback
     */
    fun invokeAdShown() {
        logInternal("invokeAdShown")
        taskExecutorService.executeTaskOnMainThread {
            // Posted to the main thread without the lock, with a null sequence.
            adAdapterCallbackDispatcher.dispatchAdShown(this, null)
        }
    }

    fun invokeAdShown(sequence: Int?) {
        logInternal("invokeAdShown sequence=${sequence}")
        taskExecutorService.executeTaskOnMainThread {
            adAdapterCallbackDispatcher.dispatchAdShown(this, sequence)
        }
    }

    fun invokeAdShownCallback() {
        logInternal("invokeAdShownCallback")
        taskExecutorService.executeTaskOnMainThread {
            // A separate dispatcher entry from dispatchAdShown.
            adAdapterCallbackDispatcher.dispatchAdShownForCallback(this)
        }
    }

    /**
     * Send ad clicked event to registered AdAdapterShowCallback callback
     */
    fun invokeAdClicked() {
        logInternal("invokeAdClicked")
        taskExecutorService.executeTaskOnMainThread {
            adAdapterCallbackDispatcher.dispatchAdClicked(this)
        }
    }

    /**
     * Send ad expanded event to registered AdAdapterShowCallback callback
     */
    fun invokeAdExpanded() {
        // Dispatched directly on the caller's thread, without main-thread posting or the lock.
        adAdapterCallbackDispatcher.dispatchAdExpanded(this)
    }

    /**
     * Send ad collapsed event to registered AdAdapterShowCallback callback
     */
    fun invokeAdCollapsed() {
        adAdapterCallbackDispatcher.dispatchAdCollapsed(this)
    }

    /**
     * Send ad dismissed event to registered AdAdapterShowCallback callback
     */
    open fun invokeAdDismissed(shouldCleanup: Boolean) {
        logInternal("invokeAdDismissed shouldCleanup=${shouldCleanup}")
        taskExecutorService.executeTaskOnMainThread {
            adAdapterCallbackDispatcher.dispatchAdDismissed(this)
            // Cleanup comes after the dismiss dispatch, so listeners get the event before the
            // dispatcher is cleaned.
            if (shouldCleanup) {
                cleanup()
            }
        }
    }

    /**
     * Send ad show failed event to registered AdAdapterShowCallback callback
     */
    fun invokeAdShowFailed(adShowError: AdShowError) {
        // Delegates with a null SiriusError.
        invokeAdShowFailed(adShowError, null)
    }

    fun invokeAdShowFailed(adShowError: AdShowError, siriusError: SiriusError?) {
        logInternal("invokeAdShowFailed ${adShowError} ${siriusError}")
        taskExecutorService.executeTaskOnMainThread {
            adAdapterCallbackDispatcher.dispatchAdShowFailed(this, adShowError, siriusError)
            // A show failure always ends in cleanup, after listeners are told.
            cleanup()
        }
    }

    /**
     * Replaces the callback that receives ad show events.
     */
    fun setAdAdapterShowCallback(adAdapterShowCallback: AdAdapterShowCallback?) {
        // Not guarded by the dispatcher lock.
        adAdapterCallbackDispatcher.setAdAdapterShowCallback(adAdapterShowCallback)
    }

    private fun logInternal(log: String) {
        Timber.internal("a11").d("[BaseAdAdapter] ${log}")
    }

    /**
     * Load a new mediation ad.
     */
    protected abstract fun loadAd(activity: Activity)

    /**
     * Clean up mediation ad resources.  Called on the main thread from cleanup().
     */
    protected abstract fun cleanupAdapter()

    override fun cleanup() {
        adAdapterCallbackDispatcherLock.withLock {
            // Runs on every call, repeated ones included; only cleanupAdapter is skipped on
            // repeats.
            adAdapterCallbackDispatcher.cleanup()

            if (isAdapterCleanedUp) {
                logInternal("cleanup() - adapter already cleaned up, skipping cleanupAdapter()")
                // This return leaves cleanup itself because withLock is inline, and withLock still
                // unlocks.
                return
            }

            // Set before posting, so a second cleanup arriving before the posted task runs still
            // skips.
            isAdapterCleanedUp = true

            taskExecutorService.executeTaskOnMainThread {
                // Subclass cleanup happens later on the main thread, outside this lock.
                cleanupAdapter()
            }
        }
    }

    override fun getCallbackParameters(): Map<String, String> {
        // Default has no callback parameters; subclasses may override.
        return HashMap()
    }

    override fun getAdapterParameters(): Map<String, Any?> {
        return emptyMap()
    }

    /**
     * Default does nothing.
     */
    override fun configureHeaderBiddingPrivacy(activity: Activity) {

    }
}
