/*
 * Runs a header-bidding renderer adapter through selection using the winning real-time bids that a
 * separate header-bidding loader storage already holds. preLoad and preProcess each build a
 * RequestContext and stop the processor if the adapter's active filter rejects it. process records
 * the ad request with revenue and event data taken from the bid contexts before deferring to the
 * base loader. postProcess reports the final state and cleans up. postLoaded stores the result and
 * expires the loader results it consumed for this selection.
 */
package com.elvelin.inventory.navidad.core.selection.processors

import android.app.Activity

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.adapters.rtb.RtbAdAdapter
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterCallbackDispatcherParams
import com.elvelin.inventory.navidad.core.adapters.getAdapterPriceThreshold
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.selection.isRtbBidValid
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.logging.logger
import kotlinx.coroutines.runBlocking

class HbRendererAdSelectorProcessor(
    adAdapter: AdAdapter,
    adUnit: AdUnits,
    adStorage: AdStorageController,
    private val hbLoaderAdStorage: AdStorageController,
    taskExecutorService: TaskExecutorService
) : BaseAdSelectorProcessor(adAdapter, adUnit, adStorage, taskExecutorService) {

    /**
     * Price threshold read from the adapter when process starts and reported as the request's
     * price floor.
     */
    private var priceThreshold: Double? = null

    override val type: AdSelectorProcessor.Types get() = AdSelectorProcessor.Types.HB_RENDERER

    /**
     * Builds the context from the rtbContexts already on the adapter's request context, so it may
     * be null before any request has run.
     */
    override fun preLoad(
        selectionContext: SelectionContext,
        selControllerCtx: SelectorControllerContext,
        activity: Activity,
        idx: Int
    ) {
        state = AdSelectorProcessor.States.ACTIVE

        val adUnit = adUnit

        val rtbContext = RequestContext(
            selectionContext = selectionContext,
            requestIndex = idx,
            adUnit = adUnit,
            supportsHeaderBidding = true,
            rtbContexts = adAdapter.requestContext?.rtbContexts,
            skipAdRequestTracking = true
        )

        // The stored count is refreshed from storage before the filter check that runs next.
        adAdapter.storageCount = adStorage.getStorageSizeForAdapter(adAdapter)
        val filter = adAdapter.getActiveAdapterFilter(rtbContext)
        // A filtered adapter here is only logged and marked STOPPED, with no filtered-request
        // tracking, unlike preProcess.
        if (filter != null) {
            logger().debug("${adAdapter.adProviderId} is filtered - ${filter.filterReason}")
            state = AdSelectorProcessor.States.STOPPED
            return
        }

        logger().debug("${adAdapter.adProviderId} pre load")

        // Blocks the calling thread until privacy configuration finishes, so preLoad returns only
        // once it is done.
        runBlocking {
            adAdapter.configureHeaderBiddingPrivacy(activity)
        }
    }

    override fun preProcess(
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext?,
        activity: Activity,
        requestIndex: Int,
        rtbImpressionExtension: Map<String, Any>?,
        preCachedProcessor: AdSelectorProcessor?,
        floorPrice: Double?,
        scoreAdjustmentFactor: Double?,
    ): AdSelectorProcessor.States {
        val adUnit = adUnit
        // Bids come from the loader storage through getHbLoaderData rather than from the adapter,
        // and request tracking is skipped here because process records the request itself.
        val rtbContext = RequestContext(
            selectionContext = selectionContext,
            requestIndex = requestIndex,
            adUnit = adUnit,
            supportsHeaderBidding = true,
            rtbContexts = getHbLoaderData(adAdapter),
            skipAdRequestTracking = true
        ).apply {
            this.rtbImpressionExtension = rtbImpressionExtension
        }

        adAdapter.storageCount = adStorage.getStorageSizeForAdapter(adAdapter)
        val filter = adAdapter.getActiveAdapterFilter(rtbContext)
        if (filter != null) {
            // The filter reason is reported through the callback dispatcher before the STOPPED
            // state is returned.
            adAdapter.adAdapterCallbackDispatcher.trackAdRequestFiltered(adAdapter, filter)
            logger().debug("${adAdapter.adProviderId} is filtered")
            return AdSelectorProcessor.States.STOPPED
        }

        return AdSelectorProcessor.States.ACTIVE
    }

    override fun process(activity: Activity): AdSelectorProcessor.States {
        priceThreshold = adAdapter.getAdapterPriceThreshold()
        // Event data is read from the adapter's current request context; if it has none, revenue
        // partner, creative and campaign are all null.
        adAdapter.adAdapterCallbackDispatcher.trackAdRequested(adAdapter, AdAdapterCallbackDispatcherParams(
            revenuePartner = getRevenuePartner(adAdapter),
            priceFloor = priceThreshold,
            creativeId = getEventDataForAdapterAndParameter(adAdapter, "creativeId"),
            campaignId = getEventDataForAdapterAndParameter(adAdapter, "campaignId"),
            score = adAdapter.score,
            scoreAdjustmentFactor = adAdapter.tailMediationAdjustmentFactor
        ))

        return super.process(activity)
    }

    override fun postProcess() {
        logger().debug("Post process - $state for ${adAdapter.adProviderId}")
        when (state) {
            AdSelectorProcessor.States.LOADED -> {
                // A loaded adapter with no request context returns early, so it gets no loaded
                // tracking and no cleanup.
                val requestContext = adAdapter.requestContext ?: kotlin.run {
                    logger().debug("Post process - loaded ${adAdapter.adProviderId} missing request context")
                    return
                }
                requestContext.onAdResultStored()

                val adAdapterCallbackDispatcher = adAdapter.adAdapterCallbackDispatcher
                val priceThreshold = adAdapter.getAdapterPriceThreshold()
                adAdapterCallbackDispatcher.trackAdLoaded(adAdapter,
                    AdAdapterCallbackDispatcherParams(priceFloor = priceThreshold, responseType = requestContext.rtbContext?.seatBid?.bid?.firstOrNull()?.ext?.prebid?.type?.name)
                )
            }
            AdSelectorProcessor.States.FAILED,
            AdSelectorProcessor.States.TIMEOUT -> {
                val adAdapterCallbackDispatcher = adAdapter.adAdapterCallbackDispatcher
                val priceThreshold = adAdapter.getAdapterPriceThreshold()
                adAdapterCallbackDispatcher.trackAdLoadFailed(
                    adAdapter,
                    loadError,
                    AdAdapterCallbackDispatcherParams(priceFloor = priceThreshold, responseType = adAdapter.requestContext?.rtbContext?.seatBid?.bid?.firstOrNull()?.ext?.prebid?.type?.name)
                )
                adAdapter.cleanup()
            }
            // Stopped or still-active processors are only cleaned up and record no load outcome.
            // Any other state is left untouched.
            AdSelectorProcessor.States.STOPPED,
            AdSelectorProcessor.States.ACTIVE -> {
                adAdapter.cleanup()
            }
            else -> {}
        }
    }

    override fun postLoaded() {
        adStorage.createAndAddAdResult(adAdapter)

        adAdapter.requestContext?.let { requestContext ->
            requestContext.selectionContext?.selectorControllerContext?.dispatchAdLoaded(taskExecutorService)

            // Each loader bid used in this request is expired for this selection id, so the same
            // bid is not offered to another processor in the same selection.
            requestContext.rtbContexts?.forEach { rtbContext ->
                hbLoaderAdStorage.expireAdResultForSelection(requestContext.selectionId, rtbContext.rtbAdAdapterId)
            }
        }
    }

    /**
     * Returns null when the loader storage yields nothing. Otherwise it keeps the winning contexts
     * of RTB adapters whose bids pass isRtbBidValid for this adapter. For bids priced 1.2 and 0.8,
     * a non-ADX adapter gets only [1.2]. When no bids are valid, ADX gets an empty list and other
     * adapters get null.
     */
    private fun getHbLoaderData(adAdapter: AdAdapter): List<RtbContext>? {
        val adResults = hbLoaderAdStorage.retrieveAdResults(null) ?: return null

        return adResults.mapNotNull {
            it.adAdapter as? RtbAdAdapter
        }.mapNotNull {
            it.winningContext
        }.filter {
            isRtbBidValid(it, adAdapter)
        }.let { preBidResults ->
            // ADX receives all valid bids, other adapters only the highest one
            if (isAdx(adAdapter)) {
                preBidResults
            } else {
                preBidResults.maxByOrNull { it.price }?.let { listOf(it) }
            }
        }
    }

    /**
     * ADX is recognised solely by this exact network name.
     */
    private fun isAdx(adAdapter: AdAdapter) = adAdapter.adNetworkName == "google_ad_manager"

    /**
     * Joins the non-empty revenuePartner values with ";", so "a", "" and "b" give "a;b". The
     * result is null when no context has a value or there is no request context.
     */
    private fun getRevenuePartner(adAdapter: AdAdapter): String? {
        return adAdapter.requestContext?.rtbContexts?.mapNotNull {
            it.eventData["revenuePartner"]?.takeIf { i->i.isNotEmpty()}
        }?.joinToString(";")?.takeIf { it.isNotEmpty() }
    }

    /**
     * Takes the first bid context whose publisherName equals the adapter's provider id and returns
     * that context's value for the parameter, or null if none matches.
     */
    private fun getEventDataForAdapterAndParameter(adAdapter: AdAdapter, parameter: String): String? {
        return adAdapter.requestContext?.rtbContexts?.find {
            it.publisherName == adAdapter.adProviderId
        }?.eventData?.get(parameter)
    }
}
