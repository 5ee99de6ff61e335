/*
 * Runs one ad adapter's load as a blocking step. load() calls the subclass's preProcess and runs
 * process only if that returns ACTIVE; it then always calls postProcess and returns the final
 * state. process posts prepareNewAd to the main thread and waits on stateCondition under stateLock
 * until the adapter calls adLoaded or adLoadFailed, or until the adapter's timeout elapses. Those
 * callbacks move state from ACTIVE to LOADED or FAILED and wake the waiting thread. Any callback
 * that arrives once state is no longer ACTIVE changes nothing, so a late answer after TIMEOUT does
 * not alter the result.
 */
package com.elvelin.inventory.navidad.core.selection.processors

import android.app.Activity
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.core.CreativeApi
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterProcessorLoadCallback
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.services.BugsnagReporting
import com.elvelin.inventory.navidad.o7.services.NavidadStatisticsReport
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

abstract class BaseAdSelectorProcessor(
        override val adAdapter: AdAdapter,
        override val adUnit: AdUnits,
        protected val adStorage: AdStorageController,
        protected val taskExecutorService:TaskExecutorService
) : AdSelectorProcessor,
        AdAdapterProcessorLoadCallback {
    /**
     * Guards state and loadError between the waiting load thread and the adapter callbacks. The
     * callbacks use stateCondition to wake the waiter.
     */
    protected val stateLock: Lock = ReentrantLock()
    protected val stateCondition: Condition = stateLock.newCondition()
    /**
     * Kept from the last load() so adLoaded can tag metadata with its ad type. It is null before
     * the first load.
     */
    private var selectionContext: SelectionContext? = null

    var state: AdSelectorProcessor.States? = null

    protected var loadError: AdRequestError? = null

    override var creativeApis: List<CreativeApi>? = null

    protected var requestIndex: Int = 0

    override fun load(
            selectionContext: SelectionContext,
            selectorControllerContext: SelectorControllerContext?,
            activity: Activity,
            requestIndex: Int,
            rtbImpressionExtension: Map<String, Any>?,
            preCachedProcessor: AdSelectorProcessor?,
            floorPrice: Double?,
            scoreAdjustmentFactor: Double?
    ): AdSelectorProcessor.States {
        this.requestIndex = requestIndex
        this.selectionContext = selectionContext
        state = preProcess(
                selectionContext, selectorControllerContext, activity, requestIndex,
                rtbImpressionExtension, preCachedProcessor, floorPrice, scoreAdjustmentFactor
        )
        if (state === AdSelectorProcessor.States.ACTIVE) {
            state = process(activity)
        }
        postProcess()
        // state was just set from preProcess's non-null result, and process returns non-null too,
        // so the assertion only trips if postProcess clears it.
        return state!!
    }

    protected open fun process(activity: Activity): AdSelectorProcessor.States {
        val requestContext = adAdapter.requestContext
        // A missing request context stops this adapter without calling prepareNewAd.
        if (requestContext == null) {
            logger().debug("Invalid request context for ${adAdapter.adProviderId}")
            return AdSelectorProcessor.States.STOPPED
        }

        requestContext.rtbCreativeApis = creativeApis
        logger().debug("Loading ad for ${adAdapter.adProviderId}")
        // The lock is taken before the load is posted. A callback fired quickly on the main thread
        // then blocks on stateLock until await releases it, so its signal cannot be lost.
        stateLock.lock()
        try {
            // This thread blocks until the main-thread task has started. prepareNewAd runs after
            // the release, and its callbacks still need stateLock, which only becomes free once
            // await gives it up.
            val semaphore = Semaphore(0)
            taskExecutorService.executeTaskOnMainThread {
                semaphore.release()
                adAdapter.prepareNewAd(this, activity, requestContext)
            }
            semaphore.acquire()
            val waitResult = stateCondition.await(adAdapter.adapterLoadTimeoutMillis, TimeUnit.MILLISECONDS)

            // Example: with adapterLoadTimeoutMillis of 5000 and no callback within 5 s,
            // waitResult is false and state is still ACTIVE, so state becomes TIMEOUT with a
            // TIMEOUT load error. If a callback changed state just as the wait expired, that
            // result stands.
            if (!waitResult && state == AdSelectorProcessor.States.ACTIVE) {
                logger().debug("Load ad timeout for ${adAdapter.adProviderId}")
                state = AdSelectorProcessor.States.TIMEOUT
                NavidadStatisticsReport.increaseTimeout(adUnit)
                BugsnagReporting.addMetadataByAdType(
                        "numberOfLoadTimeoutsFor",
                        NavidadStatisticsReport.getTimeoutsPerAdType(adUnit.type),
                        adUnit.type
                )
                loadError = AdRequestError(AdAdapterLoadErrors.TIMEOUT, null)
            }
        } catch (e: InterruptedException) {
            // After an interrupt, state is returned as it was, normally still ACTIVE. The
            // interrupt is kept so the selector stops at its next stop-condition check.
            logger().debug("Failed to load new ad for ${adAdapter.adProviderId} because of $e")
            Thread.currentThread().interrupt()
        } finally {
            stateLock.unlock()
        }
        return state!!
    }

    override fun postLoaded() {
        // do nothing
    }

    /**
     * The provider metadata is recorded whenever a selection context exists, even after a timeout.
     * The state change and the signal happen only while a load is waiting in ACTIVE.
     */
    override fun adLoaded(adAdapter: AdAdapter) {
        stateLock.lock()
        try {
            selectionContext?.let {
                BugsnagReporting.addMetadataByAdType(
                        "lastLoadedAdProviderFor", adAdapter.adNetworkName, it.adType
                )
            }
            if (state === AdSelectorProcessor.States.ACTIVE) {
                logger().debug("Loaded ad for ${adAdapter.adProviderId}")
                state = AdSelectorProcessor.States.LOADED
                stateCondition.signal()
            }
        } finally {
            stateLock.unlock()
        }
    }

    /**
     * Stores the adapter's error for postProcess, but only while ACTIVE. A failure that arrives
     * after TIMEOUT keeps the timeout error.
     */
    override fun adLoadFailed(adAdapter: AdAdapter, loadError: AdRequestError) {
        stateLock.lock()
        try {
            if (state === AdSelectorProcessor.States.ACTIVE) {
                logger().debug("Load ad failed for ${adAdapter.adProviderId} with error ${loadError.adAdapterLoadError}")
                logger().debug("Load ad failed for ${adAdapter.adProviderId} with error ${loadError.errorMessage}")
                state = AdSelectorProcessor.States.FAILED
                this.loadError = loadError
                stateCondition.signal()
            }
        } finally {
            stateLock.unlock()
        }
    }

    override fun cleanUp() {
        adAdapter.cleanup()
    }

    /**
     * Decides whether this adapter is loaded at all. Any result other than ACTIVE skips process
     * entirely.
     */
    protected abstract fun preProcess(
            selectionContext: SelectionContext,
            selectorControllerContext: SelectorControllerContext?,
            activity: Activity,
            requestIndex: Int,
            rtbImpressionExtension: Map<String, Any>?,
            preCachedProcessor: AdSelectorProcessor?,
            floorPrice: Double?,
            scoreAdjustmentFactor: Double?
    ): AdSelectorProcessor.States

    /**
     * Called after every load() whatever the outcome, and sees the final state.
     */
    protected abstract fun postProcess()
}
