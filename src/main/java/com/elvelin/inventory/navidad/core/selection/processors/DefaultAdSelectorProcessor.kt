/*
 * Standard processor. preProcess records how many results storage already holds for the adapter
 * and stops the adapter if it reports an active filter; otherwise it records request metadata and
 * lets the base class load. process reports the request before the base load. postProcess reports
 * the final state through the adapter's callback dispatcher and cleans up the adapter unless it
 * loaded. postLoaded adds the loaded adapter to storage and reports success to the selection's
 * controller context.
 */
package com.elvelin.inventory.navidad.core.selection.processors

import android.app.Activity
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterCallbackDispatcherParams
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.services.BugsnagReporting

class DefaultAdSelectorProcessor(
    adAdapter: AdAdapter,
    adUnit: AdUnits,
    adStorage: AdStorageController,
    taskExecutorService: TaskExecutorService
) : BaseAdSelectorProcessor(
        adAdapter, adUnit, adStorage, taskExecutorService
) {
    override val type: AdSelectorProcessor.Types
        get() = AdSelectorProcessor.Types.COMMON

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
        // This context is passed only to getActiveAdapterFilter.
        val requestContext = RequestContext(
                0, selectionContext, requestIndex, adUnit, false, null, true
        )

        // Set before the filter check so the stored count is current when getActiveAdapterFilter
        // runs.
        adAdapter.storageCount = adStorage.getStorageSizeForAdapter(adAdapter)

        val activeAdapterFilter = adAdapter
                .getActiveAdapterFilter(requestContext)
        if (activeAdapterFilter != null) {
            adAdapter.adAdapterCallbackDispatcher.trackAdRequestFiltered(adAdapter, activeAdapterFilter)

            logger().debug("${adAdapter.adProviderId} is filtered")
            return AdSelectorProcessor.States.STOPPED
        }
        // requestIndex counts from zero, so the first adapter tried (index 0) records 1 requested
        // provider.
        BugsnagReporting.addMetadataByAdType(
                "numberOfAdProvidersRequestedFor", requestIndex + 1, selectionContext.adType
        )
        BugsnagReporting.addMetadataByAdType(
                "lastRequestedAdProviderFor", adAdapter.adNetworkName, selectionContext.adType
        )
        return AdSelectorProcessor.States.ACTIVE
    }

    override fun process(activity: Activity): AdSelectorProcessor.States {
        adAdapter.adAdapterCallbackDispatcher.trackAdRequested(adAdapter, null)
        return super.process(activity)
    }

    override fun postProcess() {
        logger().debug("Post process - $state for ${adAdapter.adProviderId}")
        // A LOADED adapter is left intact so postLoaded can add it to storage; every other state
        // listed here cleans it up.
        when (state) {
            AdSelectorProcessor.States.LOADED -> adAdapter.adAdapterCallbackDispatcher.trackAdLoaded(
                    adAdapter,
                    AdAdapterCallbackDispatcherParams.makeFrom(adAdapter)
            )
            AdSelectorProcessor.States.FAILED, AdSelectorProcessor.States.TIMEOUT -> {
                adAdapter.adAdapterCallbackDispatcher.trackAdLoadFailed(adAdapter, loadError,
                        AdAdapterCallbackDispatcherParams.makeFrom(adAdapter)
                )
                adAdapter.cleanup()
            }
            // ACTIVE is possible here after an interrupted wait; STOPPED comes from a filter in
            // preProcess or a missing request context in process.
            AdSelectorProcessor.States.ACTIVE, AdSelectorProcessor.States.STOPPED -> adAdapter.cleanup()
            else -> {}
        }
    }

    override fun postLoaded() {
        adStorage.createAndAddAdResult(adAdapter)
        // Any null link in this chain skips the success dispatch. dispatchAdLoaded reads the ad
        // back from storage, so the adapter must be added first.
        adAdapter.requestContext?.selectionContext?.selectorControllerContext?.dispatchAdLoaded(taskExecutorService)
    }
}
