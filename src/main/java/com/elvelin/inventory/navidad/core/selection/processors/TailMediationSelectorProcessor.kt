/*
 * Runs one tail-mediation ad request inside a selection chain, from pre-processing through
 * tracking to result storage. preProcess gathers any stored Amazon header-bidding result and the
 * scoring data of a pre-cached processor into a new RequestContext, then checks the adapter's
 * filter and returns STOPPED or ACTIVE. process records the request with the partner and score
 * values held in the adapter's request context before delegating to the base processor.
 * postProcess then tracks the outcome according to the final state and cleans up the adapter,
 * while postLoaded stores the loaded ad and notifies the selector controller.
 */
package com.elvelin.inventory.navidad.core.selection.processors

import android.app.Activity

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.adapters.rtb.RtbAdAdapter
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterCallbackDispatcherParams
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.services.BugsnagReporting

class TailMediationSelectorProcessor(adAdapter: AdAdapter,
                                     adUnit: AdUnits,
                                     adStorage: AdStorageController,
                                     private val hbLoaderAdStorage: AdStorageController,
                                     taskExecutorService: TaskExecutorService) : BaseAdSelectorProcessor(adAdapter, adUnit, adStorage, taskExecutorService) {
    override val type = AdSelectorProcessor.Types.TAIL_MEDIATION

    override fun postLoaded() {
        // Stores the result before dispatching loaded, so listeners reacting to the dispatch can
        // already find it in storage; the dispatch is skipped if any link of the context chain is
        // null.
        adStorage.createAndAddAdResult(adAdapter)
        adAdapter.requestContext?.selectionContext?.selectorControllerContext?.dispatchAdLoaded(taskExecutorService)
    }

    override fun cleanUp() {
        adAdapter.cleanup()
    }

    override fun preProcess(selectionContext: SelectionContext,
                            selectorControllerContext: SelectorControllerContext?,
                            activity: Activity,
                            requestIndex: Int,
                            rtbImpressionExtension: Map<String, Any>?,
                            preCachedProcessor: AdSelectorProcessor?,
                            floorPrice: Double?,
                            scoreAdjustmentFactor: Double?): AdSelectorProcessor.States {
        // The list always starts with a fresh RtbContext, and an Amazon winning context, when
        // present, is added after it as the second element.
        val rtbContext = mutableListOf<RtbContext>(RtbContext())
        var callToActionText: String? = null
        var tailMediationScoreAdjustmentFactor: Double? = null

        // Only the first stored result whose adapter is both named "amazon_publisher_services" and
        // an RtbAdAdapter is used; a null result list leaves the context without Amazon data.
        hbLoaderAdStorage.retrieveAdResults(null)?.firstOrNull {
            (it.adAdapter.adNetworkName == "amazon_publisher_services") && (it.adAdapter is RtbAdAdapter)
        }?.apply {
            logger().debug("Pre process added Amazon data")
            (this.adAdapter as RtbAdAdapter).winningContext?.apply {
                rtbContext.add(this)
            }

            val winningRtbContext = (this.adAdapter as RtbAdAdapter).winningContext

            winningRtbContext?.thirdPartyAdResponse?.apply {
                // the partner is the provider of the stored Amazon result
                if (this["amazon_ad_response"] != null) {
                    callToActionText = adAdapter.adProviderId
                }
                val errorMessage = this["amazon_ad_error"]
                if (errorMessage != null) {
                    // The qualified receiver is needed because inside this apply a plain adAdapter
                    // would resolve to the stored Amazon result's adapter.
                    this@TailMediationSelectorProcessor.adAdapter.requestContext?.rtbContext?.thirdPartyAdResponse?.put("amazon_ad_error", errorMessage)
                }
            }
        }

        val adapterForScoring = preCachedProcessor?.adAdapter ?: this.adAdapter
        // The score block runs only when the chosen adapter has a score, so with no score the
        // adjustment factor stays null.
        adapterForScoring.score?.apply {
            if (preCachedProcessor?.adAdapter != null) {
                // Partners are joined with a semicolon: a stored Amazon provider "A" and a
                // pre-cached provider "B" give "A;B", while a blank first value gives just "B".
                callToActionText = when {
                    callToActionText.isNullOrBlank() -> preCachedProcessor.adAdapter?.adProviderId
                    else -> "$callToActionText;${preCachedProcessor.adAdapter?.adProviderId}"
                }
            }
            // An explicit scoreAdjustmentFactor argument takes precedence over the adapter's own
            // tail mediation factor.
            tailMediationScoreAdjustmentFactor = scoreAdjustmentFactor ?: adapterForScoring.tailMediationAdjustmentFactor
            logger().debug("Pre process added mediation data $callToActionText, ${adapterForScoring.score}")
        }

        val requestContext = RequestContext(
                selectionContext = selectionContext,
                requestIndex = requestIndex,
                adUnit = adUnit,
                rtbContexts = rtbContext,
                hasChildRtbContext = true,
                tailMediationPartner = callToActionText,
                nonZeroTailMediationScore = adapterForScoring.score,
                tailMediationAdjustmentFactor = tailMediationScoreAdjustmentFactor)

        // The storage count is set before the filter check so that filtering can take into account
        // how many ads of this adapter are already stored.
        adAdapter.storageCount = adStorage.getStorageSizeForAdapter(adAdapter)

        // A non-null filter means the request is dropped: it is tracked as filtered and STOPPED is
        // returned before any crash-report metadata is written.
        adAdapter.getActiveAdapterFilter(requestContext)?.let { adapterFilter ->
            adAdapter.adAdapterCallbackDispatcher.trackAdRequestFiltered(adAdapter, adapterFilter)
            logger().debug("${adAdapter.adProviderId} is filtered")

            return AdSelectorProcessor.States.STOPPED
        }

        // The index is zero-based, so the first provider (index 0) is recorded as 1.
        BugsnagReporting.addMetadataByAdType("numberOfAdProvidersRequestedFor", requestIndex + 1, selectionContext.adType)
        BugsnagReporting.addMetadataByAdType("lastRequestedAdProviderFor", adAdapter.adNetworkName, selectionContext.adType)

        return AdSelectorProcessor.States.ACTIVE
    }

    override fun process(activity: Activity): AdSelectorProcessor.States {
        // Reads back the partner, score and factor from the adapter's request context, so these
        // parameters are null if no context is set.
        adAdapter.adAdapterCallbackDispatcher.trackAdRequested(adAdapter, AdAdapterCallbackDispatcherParams(
                adAdapter.requestContext?.tailMediationPartner,
                nonZeroTailMediationScore = adAdapter.requestContext?.nonZeroTailMediationScore,
                tailMediationAdjustmentFactor = adAdapter.requestContext?.tailMediationAdjustmentFactor))

        return super.process(activity)
    }

    override fun postProcess() {
        logger().debug("Post process - $state")

        when (state) {
            // LOADED is the only state in which the adapter is left without cleanup.
            AdSelectorProcessor.States.LOADED -> {
                adAdapter.requestContext?.onAdResultStored()

                adAdapter.adAdapterCallbackDispatcher.trackAdLoaded(adAdapter, AdAdapterCallbackDispatcherParams(
                        adAdapter.requestContext?.tailMediationPartner,
                        tailMediationPricePrecision = adAdapter.requestContext?.tailMediationPricePrecision,
                        tailMediationRevenue = adAdapter.requestContext?.tailMediationRevenue,
                        tailMediationCreativeId = adAdapter.requestContext?.tailMediationCreativeId))
            }
            AdSelectorProcessor.States.FAILED,
            AdSelectorProcessor.States.TIMEOUT -> {
                // The failure is tracked before cleanup, so the dispatcher still receives the
                // adapter together with loadError.
                adAdapter.adAdapterCallbackDispatcher.trackAdLoadFailed(adAdapter, loadError, null)
                adAdapter.cleanup()
            }
            AdSelectorProcessor.States.STOPPED,
            AdSelectorProcessor.States.ACTIVE, null -> {
                adAdapter.cleanup()
            }
        }
    }
}
