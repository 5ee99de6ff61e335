/*
 * Wraps an ad adapter so it can run a header-bidding pre-loader request, the stage that fills the
 * optional preHbLoaderAdStorage. The loader processor later reads that storage for winning
 * contexts. The flow is preProcess to filter, then process to track and defer to the base
 * processor, then postProcess to act on the resulting state. Compared with the loader, it sends no
 * loader data or floor price, leaves storageCount unchanged and reports loads with empty params.
 */
package com.elvelin.inventory.navidad.core.selection.processors

import android.app.Activity

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.services.BugsnagReporting

/**
 * Top level class to wrap an [AdAdapter] to decorate it with stateful processing of a header bidding pre-loader request.
 *
 * Once activated, the [HbPreLoaderAdSelectorProcessor] will notify of the load, and returns the state.
 *
 */
internal class HbPreLoaderAdSelectorProcessor(
    adAdapter: AdAdapter,
    adUnit: AdUnits,
    adStorage: AdStorageController,
    private val preHbLoaderAdStorage: AdStorageController?,
    taskExecutorService: TaskExecutorService
) : BaseAdSelectorProcessor(adAdapter, adUnit, adStorage, taskExecutorService) {

    /**
     * Marks this processor as a pre-loader, as opposed to the HB_LOADER processor.
     */
    override val type = AdSelectorProcessor.Types.HB_PRE_LOADER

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

        // Only header-bidding support is declared here: no loader contexts and no floor price are
        // attached to this request.
        val requestContext = RequestContext(
            selectionContext = selectionContext,
            requestIndex = requestIndex, adUnit = adUnit,
            supportsHeaderBidding = true
        ).apply {
            this.rtbImpressionExtension = rtbImpressionExtension
        }

        // A filtered pre-loader is reported through the same loader filtered event and stops with
        // STOPPED, which postProcess handles by cleaning up.
        adAdapter.getActiveAdapterFilter(requestContext)?.let { adapterFilter ->
            adAdapter.adAdapterCallbackDispatcher.trackHbLoaderAdRequestFiltered(
                adAdapter = adAdapter,
                adapterFilter = adapterFilter
            )
            logger().debug("${adAdapter.adProviderId} is filtered")
            return AdSelectorProcessor.States.STOPPED
        }

        // The zero-based requestIndex is turned into a count, so index 1 records 2 providers.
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
        when (state) {
            // A state that is still ACTIVE at this point means no result arrived, so it is cleaned
            // up just like STOPPED.
            AdSelectorProcessor.States.ACTIVE,
            AdSelectorProcessor.States.STOPPED, null -> {
                adAdapter.cleanup()
            }

            AdSelectorProcessor.States.LOADED -> {
                // When preHbLoaderAdStorage is null, nothing is stored, yet the load is still
                // tracked and the adapter is not cleaned up.
                preHbLoaderAdStorage?.createAndAddAdResult(adAdapter)
                adAdapter.adAdapterCallbackDispatcher.trackHbLoaderAdLoaded(adAdapter = adAdapter,
                    params = mapOf())
            }
            AdSelectorProcessor.States.FAILED,
            AdSelectorProcessor.States.TIMEOUT -> {
                // Both failure and timeout report loadError before the adapter is released.
                adAdapter.adAdapterCallbackDispatcher.trackHbLoaderAdLoadFailed(adAdapter, loadError)
                adAdapter.cleanup()
            }
        }
    }
}
