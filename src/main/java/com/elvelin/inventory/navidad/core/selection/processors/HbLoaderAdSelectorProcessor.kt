/*
 * Wraps an ad adapter so it can run a header-bidding loader request inside ad selection.
 * preProcess builds the request context with winning RTB contexts collected from both the
 * pre-loader and loader storages, applies the adapter filters, and returns STOPPED or ACTIVE.
 * process records the request and then defers to the base processor. postProcess branches on the
 * inherited state. A loaded adapter is added to hbLoaderAdStorage, the same storage that
 * getHbLoaderData and storageCount read, so each stored load feeds the context of later requests.
 * Any other state is tracked and the adapter is cleaned up.
 */
package com.elvelin.inventory.navidad.core.selection.processors

import android.app.Activity

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.adapters.rtb.RtbAdAdapter
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.services.BugsnagReporting

/**
 * Top level class to wrap an [AdAdapter] to decorate it with stateful processing of a header bidding loader request.
 *
 * Once activated, the [HbLoaderAdSelectorProcessor] will notify of the load, and returns the state.
 *
 */
internal class HbLoaderAdSelectorProcessor(
    adAdapter: AdAdapter,
    adUnit: AdUnits,
    adStorage: AdStorageController,
    private val hbLoaderAdStorage: AdStorageController,
    private val preHbLoaderAdStorage: AdStorageController?,
    taskExecutorService: TaskExecutorService
) : BaseAdSelectorProcessor(adAdapter, adUnit, adStorage, taskExecutorService) {

    /**
     * Marks this processor as a loader, as opposed to the HB_PRE_LOADER processor.
     */
    override val type = AdSelectorProcessor.Types.HB_LOADER

    override fun preProcess(
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext?,
        activity: Activity,
        requestIndex: Int,
        rtbImpressionExtension: Map<String, Any>?,
        preCachedProcessor: AdSelectorProcessor?,
        floorPrice: Double?,
        scoreAdjustmentFactor: Double?
    ): AdSelectorProcessor.States {

        // Winning contexts of both the pre-loader and loader storages are passed along with the request
        val requestContext = RequestContext(
            selectionContext = selectionContext,
            requestIndex = requestIndex, adUnit = adUnit,
            supportsHeaderBidding = true, rtbContexts = getHbLoaderData(), blockFloorPrice = floorPrice
        ).apply {
            this.rtbImpressionExtension = rtbImpressionExtension
        }

        // Refreshed on every preProcess with the number of results this adapter already holds in
        // the loader storage, and set before the filter check below runs.
        adAdapter.storageCount = hbLoaderAdStorage.getStorageSizeForAdapter(adAdapter)

        // The first active filter, if any, is tracked as a filtered request and ends the attempt
        // with STOPPED, which postProcess handles by cleaning up the adapter.
        adAdapter.getActiveAdapterFilter(requestContext)?.let { adapterFilter ->
            adAdapter.adAdapterCallbackDispatcher.trackHbLoaderAdRequestFiltered(
                adAdapter = adAdapter,
                adapterFilter = adapterFilter
            )
            logger().debug("${adAdapter.adProviderId} is filtered")
            return AdSelectorProcessor.States.STOPPED
        }

        // requestIndex is zero-based, so adding 1 records a count: index 0 records 1 provider and
        // index 2 records 3.
        BugsnagReporting.addMetadataByAdType("numberOfAdProvidersRequestedFor", requestIndex + 1, selectionContext.adType)
        BugsnagReporting.addMetadataByAdType("lastRequestedAdProviderFor", adAdapter.adNetworkName, selectionContext.adType)

        return AdSelectorProcessor.States.ACTIVE
    }

    override fun process(activity: Activity): AdSelectorProcessor.States {
        // The request is tracked before the base processing starts, so this event comes before any
        // load outcome.
        adAdapter.adAdapterCallbackDispatcher.trackHbLoaderAdRequested(adAdapter)
        return super.process(activity)
    }

    override fun postProcess() {
        logger().debug("Post process - $state for ${adAdapter.adProviderId}")
        // If the state is still ACTIVE here, no result arrived, and the adapter is released just
        // as a STOPPED one is.
        when (state) {
            AdSelectorProcessor.States.ACTIVE,
            AdSelectorProcessor.States.STOPPED, null -> {
                adAdapter.cleanup()
            }

            // A loaded adapter is kept rather than cleaned up, and it is stored in the loader
            // storage so that later getHbLoaderData calls for the same network include its winning
            // context.
            AdSelectorProcessor.States.LOADED -> {
                hbLoaderAdStorage.createAndAddAdResult(adAdapter)
                adAdapter.adAdapterCallbackDispatcher.trackHbLoaderAdLoaded(adAdapter = adAdapter,
                    params = getHbLoaderEventData(adAdapter))
            }
            AdSelectorProcessor.States.FAILED,
            AdSelectorProcessor.States.TIMEOUT -> {
                // Both failure and timeout report loadError before the adapter is released.
                adAdapter.adAdapterCallbackDispatcher.trackHbLoaderAdLoadFailed(adAdapter, loadError)
                adAdapter.cleanup()
            }
        }
    }

    /**
     * Merge rule: if both lists exist, the pre-loader contexts come first, so pre [A] plus loader
     * [B] gives [A, B]. If only one list exists, that list is returned. If both are null, the
     * result is null rather than an empty list.
     */
    private fun getHbLoaderData(): List<RtbContext>? {
        val pretHbLoaderContext = getAllHbLoadersData(adAdapter, preHbLoaderAdStorage)
        val hbLoaderContext = getAllHbLoadersData(adAdapter, hbLoaderAdStorage)
        return if (pretHbLoaderContext != null && hbLoaderContext != null) {
            (pretHbLoaderContext + hbLoaderContext)
        } else {
            pretHbLoaderContext ?: hbLoaderContext
        }
    }

    /**
     * A null storage gives null, while a non-null storage always gives a list, which may be empty.
     * Only results whose adapter has the same adNetworkName, is an RtbAdAdapter and has a non-null
     * winningContext contribute.
     */
    private fun getAllHbLoadersData(adAdapter: AdAdapter, storage: AdStorageController?): List<RtbContext>? {
        return storage?.retrieveAdResults(null)?.let { adUnitResults ->
            mutableListOf<RtbContext>().also { rtbContexts ->
                adUnitResults.forEach {
                    if (adAdapter.adNetworkName == it.adAdapter.adNetworkName && it.adAdapter is RtbAdAdapter) {
                        (it.adAdapter as RtbAdAdapter).winningContext?.let { rtbContext ->
                            rtbContexts.add(rtbContext)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the winning context's event data only for RTB adapters that have one, otherwise
     * null. As a side effect, the revenuePartner entry is recorded per ad unit type, using the
     * text "null" when that entry is absent.
     */
    private fun getHbLoaderEventData(adAdapter: AdAdapter): Map<String, String>? {
        return adAdapter.takeIf {
            it is RtbAdAdapter
        }?.let {
            (it as RtbAdAdapter).winningContext?.eventData?.also {
                BugsnagReporting.addMetadataByAdType("lastLoadedAdBidderFor", it["revenuePartner"] ?: "null", adUnit.type)
            }
        }
    }

    private fun updateSelectionContextWith(selectionContext: SelectionContext, adAdapter: AdAdapter) {
        if (adAdapter is RtbAdAdapter) {
            adAdapter.winningContext
        }
    }
}
