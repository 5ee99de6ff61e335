/*
 * A mediation block: a group of processors of the block selector (loaders, renderers) that
 * produces at most one winner per run. Blocks are ranked by their winner's clearing value.
 */
package com.elvelin.inventory.navidad.core.selection.blocks

import android.app.Activity
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.selection.AdSelectors
import com.elvelin.inventory.navidad.core.selection.collectHbTokens
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.selection.preLoadProcessorsBlock
import com.elvelin.inventory.navidad.core.selection.processors.AdSelectorProcessor
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import kotlin.time.Duration

interface MediationBlock {
    val blockType: MediationBlockType
    val blockId: String?
    val blockIndex: Int
    val currentWinner: MediationBlockResult?
    val hasLoadedProcessor: Boolean
    val timeProcessing: Duration

    fun process(
        activity: Activity,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        previousResult: MediationBlockResult?
    )
}

/** The winner of a block: the processor holding the ad and the value it clears at. */
data class MediationBlockResult(
    val mostValuableProcessor: AdSelectorProcessor?,
    val clearingValue: Double?,
    val selectionContext: SelectionContext?,
)

/** How a block runs, from the block config's mediation block id. */
enum class MediationBlockType(val id: String) {
    /** Processors load in order until one loads. */
    WATERFALL("waterfall"),
    /** Header-bidding loaders bid first, then the renderer of the winning bid loads. */
    HB_BIDDING("hb_bidding");

    companion object {
        fun fromId(id: String?): MediationBlockType = entries.firstOrNull { it.id.equals(id, true) } ?: WATERFALL
    }
}

enum class BlockLoadingStatus { LOAD, SKIP, STOP }

enum class BlockIteration { FIRST, SECOND }

/**
 * Runs its processors in order: each one the block lets load is loaded and its state resolved,
 * until a processor's ad is taken (the block has a loaded processor) or the block stops the run.
 */
open class BaseMediationBlock(
    final override val blockType: MediationBlockType,
    blockConfigurationItem: NavidAdConfig.BlockItemConfig,
    final override val blockIndex: Int,
    val selector: AdSelectors,
    val adAdapters: List<AdAdapter>,
    processor: List<AdSelectorProcessor>?
) : MediationBlock {
    protected val processors: List<AdSelectorProcessor> = processor.orEmpty()
    final override val blockId: String? = blockConfigurationItem.mediationBlockId
    val adjustmentFactor: Double = blockConfigurationItem.adjustmentFactor ?: 1.0

    override var timeProcessing: Duration = Duration.ZERO
    override var hasLoadedProcessor: Boolean = false
    var blockIteration: BlockIteration = BlockIteration.FIRST
    var currentBlockResult: MediationBlockResult? = null
    override val currentWinner: MediationBlockResult? get() = currentBlockResult

    /** The selection context of the current run. */
    lateinit var newSelectionContext: SelectionContext
        private set
    /** The best winner of the blocks run before this one. */
    var previousBlockResult: MediationBlockResult? = null
        private set

    override fun process(
        activity: Activity,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        previousResult: MediationBlockResult?
    ) {
        newSelectionContext = selectionContext
        previousBlockResult = previousResult
        hasLoadedProcessor = false
        for (processor in processors) {
            when (canLoadProcessor(processor)) {
                BlockLoadingStatus.SKIP -> continue
                BlockLoadingStatus.STOP -> break
                BlockLoadingStatus.LOAD -> {
                    resolveProcessorState(processor, loadProcessor(processor, selectorControllerContext, activity))
                    if (hasLoadedProcessor) break
                }
            }
        }
        logger().debug("[Block][${selectionContext.adType}][$blockType] - processed, winner ${currentWinner?.mostValuableProcessor?.adAdapter?.adProviderId}")
    }

    open fun loadProcessor(
        processor: AdSelectorProcessor,
        selectorControllerContext: SelectorControllerContext,
        activity: Activity
    ): AdSelectorProcessor.States = processor.load(
        newSelectionContext, selectorControllerContext, activity, blockIndex, null, null, null, adjustmentFactor
    )

    open fun canLoadProcessor(processor: AdSelectorProcessor): BlockLoadingStatus = BlockLoadingStatus.LOAD

    open fun resolveProcessorState(processor: AdSelectorProcessor, processorState: AdSelectorProcessor.States) {
        if (processorState == AdSelectorProcessor.States.LOADED) {
            hasLoadedProcessor = true
            currentBlockResult = MediationBlockResult(processor, processor.adAdapter.score, newSelectionContext)
        }
    }

    /** Preloads every processor of the block. */
    suspend fun preLoadProcessorsSuspending(
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        activity: Activity
    ) = preLoadProcessorsBlock(processors, selectionContext.copy(selectorControllerContext = selectorControllerContext), activity)
}

/** Fetches the header-bidding tokens the processor's bidders need into the block's token cache. */
internal suspend fun HBBiddingMediationBlock.preloadHBTokens(activity: Activity, processor: AdSelectorProcessor) =
    collectHbTokens(activity, processor, adAdapters, rtbImpressionExtension)
