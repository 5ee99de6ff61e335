/*
 * Runs an ad selection by repeatedly ordering the mediation blocks in a fresh BlockPriorityQueue,
 * running the best ones and then checking the stop conditions, until at least one stop condition
 * is active. Across iterations the selector keeps an iteration counter and the clearing price
 * reported by the last successful block. When the loop ends, the first active stop condition
 * decides the result. A MISS notification is then sent for the RTB winning contexts held in both
 * loader storages, and only after that are those storages' results for this selection expired.
 * Lifecycle telemetry is emitted around the whole run and around each block.
 */
package com.elvelin.inventory.navidad.core.selection

import android.app.Activity
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.rtb.RtbAdAdapter
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbNotificationHandler
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbNotificationReason
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterResults
import com.elvelin.inventory.navidad.core.common.AdSelectorResults
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.selection.blocks.BlockPriorityQueue
import com.elvelin.inventory.navidad.core.selection.blocks.MediationBlock
import com.elvelin.inventory.navidad.core.selection.blocks.MediationBlockResult
import com.elvelin.inventory.navidad.core.selection.conditions.ForceStopCondition
import com.elvelin.inventory.navidad.core.selection.conditions.StopCondition
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.selection.processors.AdSelectorProcessor
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import kotlin.time.Duration
import kotlin.time.TimeSource

/**
 * This selector runs the mediation blocks, ordered by a priority queue, iteration after iteration
 * until a stop condition is reached. The clearing value of the winning block is kept for the
 * miss notification.
 */
internal class BlockMediation01AdSelector(
    private val hbLoaderAdStorage: AdStorageController?,
    private val preHbLoaderAdStorage: AdStorageController?,
    private val notificationHandler: RtbNotificationHandler,
    private val blocks: List<MediationBlock>,
    taskExecutorService: TaskExecutorService?,
    selectorTimeoutSecs: Int
) : BaseAdSelector(taskExecutorService, selectorTimeoutSecs) {
    /**
     * Reset to 0 by each runSelectionLoop call and post-incremented into every SelectionContext,
     * so the first iteration sees 0, the second 1, and so on.
     */
    private var adSelectorIteration = 0
    /**
     * Holds the clearingValue of the current winner of the most recent block that reported
     * success. It becomes null if that winner is null. It is sent with the MISS notification.
     */
    private var clearingPrice: Double? = null

    /**
     * Its systemName is used as the selector id in each SelectionContext and in the block-level
     * telemetry events.
     */
    override val adSelectorType: AdSelectors = AdSelectors.BLOCK_MEDIATION_MAX_PRICE_01

    /**
     * Emits the started event before the loop, then emits two finished events carrying the same
     * result and duration. The duration comes from a monotonic time mark, so wall-clock changes do
     * not affect the reported latency.
     */
    @Throws(InterruptedException::class)
    override fun startSelection(
        activity: Activity,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        adAdapters: List<AdAdapter>,
        stopConditions: List<StopCondition>,
        adSelectorProcessors: List<AdSelectorProcessor>?,
        adStorageController: AdStorageController,
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext
    ): AdSelectorResults {
        // Stored first because the block telemetry callbacks in iterateProcessors read this
        // nullable field, not the parameter.
        this.appServices = appServices
        // With no blocks the selector emits only the start-failed event and returns. No started
        // timestamp, loop or finished events follow.
        if (blocks.isEmpty()) {
            sendAdSelectorStartFailedEvent(appServices, selectorControllerContext)
            return AdSelectorResults.NO_ADAPTERS
        }
        sendAdSelectorStartedEvent(appServices, selectorControllerContext)
        val startValue = TimeSource.Monotonic.markNow()
        val selectionResult = runSelectionLoop(
            activity, stopConditions, adStorageController,
            selectorControllerContext
        )
        val elapsedTime = startValue.elapsedNow()
        sendAdSelectorFinishedEvent(
            appServices,
            selectorControllerContext,
            selectionResult,
            elapsedTime
        )
        sendAdSelectionFinishedEvent(
            appServices,
            selectorControllerContext,
            selectionResult,
            elapsedTime
        )
        return selectionResult
    }

    @Throws(InterruptedException::class)
    private fun runSelectionLoop(
        activity: Activity,
        stopConditions: List<StopCondition>,
        adStorageController: AdStorageController,
        selectorControllerContext: SelectorControllerContext
    ): AdSelectorResults {
        var localStopConditions: List<StopCondition>
        // Kept in the base class field before any iteration runs, so the whole selection shares
        // the same storage controller.
        this.adStorageController = adStorageController
        adSelectorIteration = 0

        // A do-while loop, so at least one iteration always runs. It repeats only while
        // iterateProcessors returns an empty list of active stop conditions.
        do {
            logger().debug("Current selector iteration - $adSelectorIteration")
            localStopConditions = iterateProcessors(
                activity,
                SelectionContext(
                    iteration = adSelectorIteration++,
                    adType = selectorControllerContext.adUnit.type,
                    adSelectorId = adSelectorType.systemName,
                    selectorControllerContext = selectorControllerContext,
                    adStorageController = adStorageController
                ),
                selectorControllerContext,
                stopConditions
            )
        } while (localStopConditions.isEmpty())

        // Only the first active condition counts. For example, if it is a ForceStopCondition that
        // did not stop with fill, the result is FINISHED_INTERRUPTED.
        val selectorResult = localStopConditions.first().toSelectorResult()

        // Notifying the miss also need to be before the expireAdResult
        notifyMiss()
        // Expiry is skipped when the selection id is 0.
        expireSelectionResults(selectorControllerContext.selectionId)
        logger().debug("runSelectionLoop(AdSelectorResults - ${selectorResult.name}) - Exit")
        return selectorResult
    }

    /**
     * Fill is checked before the force-stop type, so a ForceStopCondition that stopped with fill
     * still yields FINISHED_FILL.
     */
    private fun StopCondition.toSelectorResult(): AdSelectorResults {
        return when {
            isStoppedWithFill -> AdSelectorResults.FINISHED_FILL
            this is ForceStopCondition -> AdSelectorResults.FINISHED_INTERRUPTED
            else -> AdSelectorResults.FINISHED_NO_FILL
        }
    }

    /**
     * A selection id of 0 is treated as having nothing to expire. Each storage that is null is
     * skipped.
     */
    private fun expireSelectionResults(selectionId: Long) {
        // Expire the results stored for this selection in both loader storages.
        if (selectionId != 0L) {
            hbLoaderAdStorage?.expireAdResultForSelection(selectionId, null)
            preHbLoaderAdStorage?.expireAdResultForSelection(selectionId, null)
        }
    }

    /**
     * Gathers the stored results of the pre-HB storage first, then the HB storage. It skips
     * storages that are null or return null, drops adapters that are not RtbAdAdapter or that have
     * no winningContext, and sends the rest with the last clearing price and no renderer id.
     */
    private fun notifyMiss() {
        notificationHandler.invokeNotification(
            notificationReason = RtbNotificationReason.MISS,
            rtbContexts = sequenceOf(preHbLoaderAdStorage, hbLoaderAdStorage)
                .mapNotNull { it?.retrieveAdResults(null) }
                .flatten()
                .mapNotNull { (it.adAdapter as? RtbAdAdapter)?.winningContext }
                .toList(),
            selectorId = adSelectorId,
            clearingPrice = clearingPrice,
            rendererId = null
        )
    }

    /**
     * Checks the stop conditions before building a queue, so a condition that is already active
     * ends the selection without running any block. Otherwise it builds a new priority queue for
     * this iteration, runs it, handles the winning processor and checks the conditions again.
     */
    @Throws(InterruptedException::class)
    private fun iterateProcessors(
        activity: Activity,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        stopConditions: List<StopCondition>
    ): List<StopCondition> {
        val finalStopCondition = getActiveStopConditions(selectionContext, stopConditions)
        if (finalStopCondition.isNotEmpty()) {
            return finalStopCondition
        }
        val blockQueue = BlockPriorityQueue(
            selectionContext = selectionContext,
            selectorControllerContext = selectorControllerContext
        ).also {
            // The callback emits one block-started telemetry event for each block the queue
            // reports while it builds its priority order.
            it.buildPriority(
                activity = activity,
                blocks = blocks,
                sendEvent = {
                    appServices?.lifecycleTelemetry?.emit(
                        selectorLifecycleEvent(
                            eventName = "int-selection-block-started",
                            adUnit = selectorControllerContext.adUnit,
                            selectionId = selectorControllerContext.selectionId,
                            selectorName = adSelectorType.systemName,
                            context = blockContext(
                                blockId = it.blockId,
                                blockIndex = it.blockIndex
                            )
                        )
                    )
                }
            )
        }
        // The callback runs once for each finished block, with a success flag that drives both the
        // clearing price update and the telemetry result reason.
        val blockResult = blockQueue.processBestBlocks(
            activity,
            sendEvent = { block, success ->
                if (success) {
                    // Only successful blocks update the price, and a later successful block
                    // overwrites an earlier one.
                    clearingPrice = block.currentWinner?.clearingValue
                    logger().debug(
                        "[Block][${selectionContext.adType}][${block.blockType}] - " +
                            "Block finished - Success - Score $clearingPrice"
                    )
                } else {
                    logger().debug(
                        "[Block][${selectionContext.adType}][${block.blockType}] - Block finished - " +
                            "Failed"
                    )
                }
                appServices?.lifecycleTelemetry?.emit(
                    selectorLifecycleEvent(
                        eventName = "int-selection-block-finished",
                        adUnit = selectorControllerContext.adUnit,
                        selectionId = selectorControllerContext.selectionId,
                        requestLatencyMillis = block.timeProcessing.inWholeMilliseconds,
                        resultReason = if (success) {
                            AdAdapterResults.FINISHED_FILL.reason
                        } else {
                            AdAdapterResults.FINISHED_NO_FILL.reason
                        },
                        context = blockContext(
                            blockId = block.blockId,
                            blockIndex = block.blockIndex
                        )
                    )
                )
            }
        )
        // Must run before the stop conditions are checked again, so the winner is notified and
        // postLoaded first.
        blockResult.evaluateFinalBlockResult()
        // Uses the block result's selection context when a result exists, otherwise the context
        // this iteration started with.
        return getActiveStopConditions(
            selectionContext = blockResult?.selectionContext ?: selectionContext,
            stopConditions = stopConditions
        )
    }

    /**
     * Does nothing when the result or its mostValuableProcessor is null. An HB_RENDERER winner
     * first gets a LOAD notification with its request context's RTB contexts, or an empty list
     * when there are none, and its adapter's provider id as the renderer. Every winner type then
     * gets postLoaded.
     */
    private fun MediationBlockResult?.evaluateFinalBlockResult() {
        this?.let {
            mostValuableProcessor?.let {
                if (it.type == AdSelectorProcessor.Types.HB_RENDERER) {
                    notificationHandler.invokeNotification(
                        notificationReason = RtbNotificationReason.LOAD,
                        rtbContexts = it.adAdapter.requestContext?.rtbContexts
                            ?: emptyList(),
                        selectorId = adSelectorId,
                        rendererId = it.adAdapter.adProviderId
                    )
                }
                it.postLoaded()
            }
        }
    }

    /**
     * Reports the NO_ADAPTERS reason as the error message, the same value startSelection returns
     * for an empty block list.
     */
    private fun sendAdSelectorStartFailedEvent(
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext
    ) {
        appServices.lifecycleTelemetry.emit(
            selectorLifecycleEvent(
                eventName = "int-selector-start-failed",
                adUnit = selectorControllerContext.adUnit,
                selectionId = selectorControllerContext.selectionId,
                selectorName = adSelectorId,
                errorMessage = AdSelectorResults.NO_ADAPTERS.reason
            )
        )
    }

    private fun sendAdSelectorStartedEvent(
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext
    ) {
        // Records the wall-clock start time in the base class field. This is separate from the
        // monotonic mark that startSelection uses to measure latency.
        selectorStartedTimestamp = System.currentTimeMillis()
        appServices.lifecycleTelemetry.emit(
            selectorLifecycleEvent(
                eventName = "int-selector-started",
                adUnit = selectorControllerContext.adUnit,
                selectionId = selectorControllerContext.selectionId,
                selectorName = adSelectorId
            )
        )
    }

    private fun sendAdSelectorFinishedEvent(
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext,
        selectionResult: AdSelectorResults,
        executionTime: Duration
    ) {
        // Carries the selector's latency in whole milliseconds and the result reason.
        appServices.lifecycleTelemetry.emit(
            selectorLifecycleEvent(
                eventName = "int-selector-finished",
                adUnit = selectorControllerContext.adUnit,
                selectionId = selectorControllerContext.selectionId,
                selectorName = adSelectorId,
                requestLatencyMillis = executionTime.inWholeMilliseconds,
                resultReason = selectionResult.reason
            )
        )
    }

    /**
     * Emitted right after the selector-finished event, with the same result and duration but a
     * different event name.
     */
    private fun sendAdSelectionFinishedEvent(
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext,
        selectionResult: AdSelectorResults,
        executionTime: Duration
    ) {
        appServices.lifecycleTelemetry.emit(
            selectorLifecycleEvent(
                eventName = "int-selection-finished",
                adUnit = selectorControllerContext.adUnit,
                selectionId = selectorControllerContext.selectionId,
                selectorName = adSelectorId,
                requestLatencyMillis = executionTime.inWholeMilliseconds,
                resultReason = selectionResult.reason
            )
        )
    }
}
