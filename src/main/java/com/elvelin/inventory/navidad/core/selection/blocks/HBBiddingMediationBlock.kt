/*
 * Runs a header-bidding mediation block in which loaders bid first and the renderer whose provider
 * won is loaded afterwards. Each process run blocks while processors are preloaded under a
 * five-second limit, delegates to the base block, then clears the cached RTB token map and adds
 * the elapsed time to timeProcessing. The load, gating and state overrides share winningContext,
 * clearingPrice and currentBlockResult: a loaded loader writes them, and renderer gating and
 * renderer results read them. Loaders get a floor price derived from the previous block's clearing
 * value.
 */
package com.elvelin.inventory.navidad.core.selection.blocks

import android.app.Activity
import com.elvelin.inventory.navidad.adapters.rtb.RtbAdAdapter
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.selection.AdSelectors
import com.elvelin.inventory.navidad.core.selection.RtbSelectorUtil
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.selection.processors.AdSelectorProcessor
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Adds header-bidding behaviour to BaseMediationBlock, which receives all constructor arguments
 * unchanged.
 */
class HBBiddingMediationBlock(
    blockType: MediationBlockType,
    blockConfigurationItem: NavidAdConfig.BlockItemConfig,
    blockIndex: Int,
    selector: AdSelectors,
    adAdapters: List<AdAdapter>,
    processor: List<AdSelectorProcessor>?
) : BaseMediationBlock(
    blockType,
    blockConfigurationItem,
    blockIndex,
    selector,
    adAdapters,
    processor
) {

    /**
     * Created on first access only.
     */
    internal val rtbSelectorUtil
            by lazy {
                RtbSelectorUtil()
            }

    /**
     * Bounds the whole processor preload in process and each per-processor token preload in
     * loadProcessor, so one run can block for several of these intervals.
     */
    internal val preLoadTimeout = 5.seconds

    /**
     * Set by a loaded loader; renderers are admitted only when this context reports their provider
     * id as the winner.
     */
    private var winningContext: RtbContext? = null

    /**
     * Cached tokens keyed by RTB bidder key, used for the RTB impression extensions.
     * Cleared at the end of every process run.
     */
    val rtbImpressionExtension : MutableMap<String, Any> = mutableMapOf()

    /**
     * Score of the last loaded loader; renderer results reuse it, so it stays null if no loader
     * has loaded.
     */
    private var clearingPrice: Double? = null

    /**
     * Measures its own duration and adds it to the timeProcessing value from before the call, so
     * repeated runs accumulate time.
     */
    override fun process(
        activity: Activity,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        previousResult: MediationBlockResult?
    ) {
        val timeProcessingBefore = timeProcessing
        val mark = TimeSource.Monotonic.markNow()
        // On the second iteration the first-pass result is dropped, so only a result from this run
        // is kept.
        if (blockIteration == BlockIteration.SECOND) {
            currentBlockResult = null
        }

        // Runs before the base processing so that loaders can use tokens cached by the preload.
        preLoadProcessors(activity, selectionContext)
        super.process(activity, selectionContext, selectorControllerContext, previousResult)
        // The cache must not leak tokens into the next run.
        rtbImpressionExtension.clear()
        timeProcessing = timeProcessingBefore + mark.elapsedNow()
    }

    /**
     * Blocks on a token preload for RTB loaders and pre-loaders, then loads with the filtered
     * tokens, a floor price for HB_LOADER only, and the block's adjustment factor.
     */
    override fun loadProcessor(
        processor: AdSelectorProcessor,
        selectorControllerContext: SelectorControllerContext,
        activity: Activity
    ): AdSelectorProcessor.States {
        // RTB loaders and pre-loaders need their HB tokens preloaded before loading
        if(processor.type == AdSelectorProcessor.Types.HB_LOADER && processor.adAdapter is RtbAdAdapter
            || processor.type == AdSelectorProcessor.Types.HB_PRE_LOADER && processor.adAdapter is RtbAdAdapter) {
            preloadHBTokensWithTimeout(activity, processor)
        }

        return processor.load(
            newSelectionContext,
            selectorControllerContext,
            activity,
            blockIndex,
            getCachedTokensForAdapter(selectorControllerContext, processor),
            null,
            floorPrice = floorPriceValueForLoaderProcessor(processor),
            scoreAdjustmentFactor = adjustmentFactor
        )
    }

    /**
     * Non-renderer processors always return LOAD; renderers are gated by the iteration and the
     * stored winning context.
     */
    override fun canLoadProcessor(processor: AdSelectorProcessor): BlockLoadingStatus {
        // HBLoader processes has to be resolved before rendering starts

        if (processor.type == AdSelectorProcessor.Types.HB_RENDERER) {
            // A renderer that neither ends the first pass nor won the auction is skipped.
            var status: BlockLoadingStatus = BlockLoadingStatus.SKIP

            // The first renderer reached in the first iteration switches the block to the second
            // iteration and returns STOP.
            if (blockIteration == BlockIteration.FIRST) {
                blockIteration = BlockIteration.SECOND
                logger().debug("[Block][${processor.adUnit.type}][${blockType}] - Stopping first iteration, no more loaders to load")
                status = BlockLoadingStatus.STOP

            }

            // This check runs after the switch above, so when a winning context already matches,
            // LOAD replaces STOP in the same call.
            if(winningContext != null &&
                blockIteration == BlockIteration.SECOND &&
                winningContext?.isWinningRenderer(processor.adAdapter.adProviderId) == true) {
                status = BlockLoadingStatus.LOAD
            }

            return status
        }

        return BlockLoadingStatus.LOAD
    }

    override fun resolveProcessorState(
        processor: AdSelectorProcessor,
        processorState: AdSelectorProcessor.States
    ) {
        // States other than LOADED leave the block unchanged.
        if (processorState == AdSelectorProcessor.States.LOADED) {
            // Loaders keep the winning context and clearing price for the renderers
            if (processor.type == AdSelectorProcessor.Types.HB_PRE_LOADER
                || processor.type == AdSelectorProcessor.Types.HB_LOADER) {
                logger().debug("[Block][${processor.adUnit.type}][${blockType}] - Loader score = ${processor.adAdapter.score ?: 0.0}, c = ${adjustmentFactor}, best previous score ${previousBlockResult?.clearingValue}")

                // A loader whose adapter is not an RtbAdAdapter sets the context to null, so no
                // renderer can pass the gate afterwards.
                winningContext = (processor.adAdapter as? RtbAdAdapter)?.winningContext
                // A null score gives a null clearing price, which the loader's result carries.
                clearingPrice = processor.adAdapter.score
                currentBlockResult = MediationBlockResult(
                    processor,
                    clearingPrice,
                    newSelectionContext,
                )


                logger().debug("[Block][${processor.adUnit.type}][${blockType}] - Storing winning context from ${processor.adAdapter.adProviderId}")
            }
            else {
                // The renderer path alone sets hasLoadedProcessor.
                hasLoadedProcessor = true
                // The renderer result carries the loader's clearing price, not a renderer score.
                currentBlockResult = MediationBlockResult(
                    processor,
                    clearingPrice,
                    newSelectionContext,
                )
                logger().debug("[Block][${processor.adUnit.type}][${blockType}] - Loaded renderer ${processor.adAdapter.adProviderId}")
            }
        }
    }

    //region preLoader
    private fun preLoadProcessors(
        activity: Activity,
        selectionContext: SelectionContext
    ) {
        // Perform preLoader processes before running the mediation block processes
        val selectorControllerContext = selectionContext.selectorControllerContext ?: return
        // Blocks the calling thread until the preload finishes or the timeout fires.
        runBlocking {
            // Timeouts and failures are ignored; the block goes on without preloaded tokens
            runCatching {
                // runCatching turns the timeout exception, or any other failure, into a null
                // result that is ignored.
                withTimeout(preLoadTimeout) {
                    preLoadProcessorsSuspending(
                        selectionContext,
                        selectorControllerContext,
                        activity
                    )
                }
            }.getOrNull()
        }
    }

    /**
     * Returns the cached tokens whose keys are bidder keys of the adapter's RTB bidder payload map.
     */
    private fun getCachedTokensForAdapter(
        selectorControllerContext: SelectorControllerContext,
        processor: AdSelectorProcessor
    ): Map<String, Any> {
        // With an active adapter filter for the ad unit, no cached tokens are returned
        if (processor.adAdapter.getActiveAdapterFilterByAdUnit(processor.adUnit) != null) {
            return mutableMapOf()
        }

        // Get allowed extensions to use, then filter the cached map by those extensions.
        // This method won't return extensions not required to generate rtb impression in
        // this adapter
        val bidderKeysFromAdapter = (processor.adAdapter as? RtbAdAdapter)?.rtbBidderPayloadMap?.keys ?: emptySet()
        // For example, a cache holding keys a and b, with an adapter whose payload map has keys b
        // and c, yields a map holding only b; a non-RTB adapter gets an empty map.
        val cleanMap = rtbImpressionExtension.filter{ it.key in bidderKeysFromAdapter }.toMutableMap()

        // Has rtb impression extension
        if (cleanMap.isNotEmpty()) {
            logger().debug(
                "[RTB] Generated tokens: ${selectorControllerContext.adUnit.type};${processor.adAdapter.adProviderId}; ${
                    cleanMap.map {
                        "${it.key} to ${it.value.toString().take(30)}..."
                    }
                }}}"
            )
        }
        return cleanMap
    }

    /**
     * The result is discarded, so a timeout or a completed preload look the same to the caller.
     */
    private fun preloadHBTokensWithTimeout(activity: Activity, processor: AdSelectorProcessor) =
        runBlocking {
            // Returns null instead of throwing when the limit passes.
            withTimeoutOrNull(preLoadTimeout) {
                preloadHBTokens(activity, processor)
            }
        }

    /**
     * Floor price for HB loaders: the best clearing value of the previous blocks (if any),
     * scaled by the adjustment factor.
     */
    private fun floorPriceValueForLoaderProcessor(processor: AdSelectorProcessor): Double? {
        // Pre-loaders and renderers get no floor.
        if (processor.type != AdSelectorProcessor.Types.HB_LOADER) {
            return null
        }

        // For example, a previous clearing value of 2.0 with an adjustment factor of 0.9 gives a
        // floor of 1.8; with no previous result the floor is null.
        return previousBlockResult?.clearingValue?.let { score ->
            // Current best score scaled by the adjustment factor
            score * adjustmentFactor
        }
    }
    //endregion
}
