/*
 * Runs a hybrid mediation ad selection. startSelection wraps a selection loop in started and
 * finished telemetry events. Each pass of the loop first preloads every processor under a timeout,
 * then loads them in order and checks the stop conditions before each load. RTB adapters of loader
 * or pre-loader type get header-bidding tokens preloaded, and cached tokens filtered by bidder
 * name are passed into their load. When a stop condition fires, the first one becomes the result,
 * a MISS notification goes out, and the selection's stored results are expired.
 */
package com.elvelin.inventory.navidad.core.selection

import android.app.Activity

import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.rtb.RtbAdAdapter
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbNotificationHandler
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbNotificationReason
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.common.AdSelectorResults
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.selection.conditions.ForceStopCondition
import com.elvelin.inventory.navidad.core.selection.conditions.StopCondition
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.selection.processors.AdSelectorProcessor
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Both storage controllers may be null; notifyMiss skips a null one through mapNotNull, and
 * expireSelectionResults skips it through safe calls.
 */
open class BaseHybridMediation01AdSelector (
    private val hbLoaderAdStorage: AdStorageController?,
    private val preHbLoaderAdStorage: AdStorageController?,
    taskExecutorService: TaskExecutorService?,
    selectorTimeoutSecs: Int,
    private val rtbSelectorUtil: RtbSelectorUtil,
    private val notificationHandler: RtbNotificationHandler,
) : BaseAdSelector(
    taskExecutorService = taskExecutorService,
    selectorTimeoutSecs =  selectorTimeoutSecs,
) {

    override val adSelectorType = AdSelectors.HYBRID_MEDIATION_01

    /**
     * Reset to 0 at the start of each pass and passed into every load. Example: if the states come
     * back LOADED, STOPPED, LOADED, the three loads receive 0, 1 and 1.
     */
    private var eventRequestIndex: Int = 0
    /**
     * Bounds both the batch preload of all processors and each per-processor token preload.
     */
    internal val preLoadTimeout: Duration = 5.toDuration(DurationUnit.SECONDS)
    /**
     * Set to 0.0 at the start of each pass, then overwritten by the score of every processor that
     * needs no token. It therefore holds the last such score and is reported as
     * clearingPrice in the MISS notification.
     */
    protected var clearingPrice: Double? = null

    /**
     * Tokens keyed by bidder name, filtered per adapter in getCachedTokensForAdapter. It is
     * cleared only after a pass reaches the end of all processors.
     */
    val rtbImpressionExtension = mutableMapOf<String, Any>()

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
        logger().debug("startSelection() - Entry")
        this.appServices = appServices

        // Null processors count as empty. In that case the start-failed event is sent instead of
        // the started event, so no finished event follows.
        val processors = adSelectorProcessors ?: emptyList()
        if (processors.isEmpty()) {
            sendAdSelectorStartFailedEvent(appServices, selectorControllerContext)
            logger().debug("startSelection(AdSelectorResults - NO_ADAPTERS) - Exit")
            return AdSelectorResults.NO_ADAPTERS
        }

        // Must come before the loop because it records the start timestamp that the finished event
        // uses for its latency.
        sendAdSelectorStartedEvent(appServices, selectorControllerContext)
        val selectorResult = runSelectionLoop(
            activity,
            adAdapters,
            processors,
            stopConditions,
            adStorageController,
            selectorControllerContext,
        )
        sendAdSelectorFinishedEvent(appServices, selectorControllerContext, selectorResult)

        logger().debug("startSelection(AdSelectorResults - ${selectorResult.name}) - Exit")
        return selectorResult
    }


    /**
     * Repeats passes with a rising iteration number until a pass returns active stop conditions.
     * No iteration cap exists, so ending the loop depends entirely on the stop conditions.
     */
    protected fun runSelectionLoop(
        activity: Activity,
        adAdapters: List<AdAdapter>,
        processors: List<AdSelectorProcessor>,
        stopConditions: List<StopCondition>,
        adStorageController: AdStorageController,
        selectorControllerContext: SelectorControllerContext
    ): AdSelectorResults {
        logger().debug("runSelectionLoop() - Entry")
        this.adStorageController = adStorageController

        var iteration = 0
        while (true) {
            logger().debug("Current selector iteration - $iteration")

            val activeConditions = iterateProcessors(
                processors, adAdapters, activity, SelectionContext(
                    adSelectorId = adSelectorType.systemName,
                    iteration = iteration,
                    selectorControllerContext = selectorControllerContext,
                    adStorageController = adStorageController,
                    adType = selectorControllerContext.adUnit.type
                ), selectorControllerContext, stopConditions
            )

            // check if any stop condition stopped the selector if so return it
            if (activeConditions.isNotEmpty()) {
                // Only the first active condition decides the result, so the order of
                // stopConditions matters.
                val result = toSelectorResult(activeConditions.first())
                // Sent on every exit, including FINISHED_FILL.
                notifyMiss()
                expireSelectionResults(selectorControllerContext)

                logger().debug("processSelector(AdSelectorResults - ${result.name}) - Exit")
                return result
            }
            iteration++
        }
    }

    protected open fun iterateProcessors(
        processors: List<AdSelectorProcessor>,
        adAdapters: List<AdAdapter>,
        activity: Activity,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        stopConditions: List<StopCondition>,
    ): List<StopCondition> {
        logger().debug("iterateProcessors() - Entry")
        // Follows the selection context of the latest adapter request for the final check. The
        // checks before each processor still use the original selectionContext.
        var tmpSelectionContext = selectionContext
        clearingPrice = 0.0
        eventRequestIndex = 0
        // Every processor is preloaded before any of them loads. A failure or a timeout here is
        // swallowed, and the pass goes on.
        preLoadProcessors(processors, activity, selectionContext)
        processors.forEach { processor ->
            val activeConditions = getActiveStopConditions(selectionContext, stopConditions)
            if (activeConditions.isNotEmpty()) {
                logger().debug("iterateProcessors() - Exit")
                return activeConditions
            }
            loadProcessor(
                processor,
                adAdapters,
                selectionContext,
                selectorControllerContext,
                activity,
                processors.lastOrNull()
            )
            tmpSelectionContext = processor.adAdapter.requestContext?.selectionContext ?: tmpSelectionContext
        }
        // Reached only when no stop condition fired during the pass, so an early return keeps the
        // tokens.
        rtbImpressionExtension.clear()
        logger().debug("iterateProcessors() - Exit")
        return getActiveStopConditions(tmpSelectionContext, stopConditions)
    }

    private fun preLoadProcessors(
        selectorProcessors: List<AdSelectorProcessor>,
        activity: Activity,
        selectionContext: SelectionContext
    ) {
        logger().debug("Pre load all processors")
        // Blocks the calling thread for up to preLoadTimeout.
        runBlocking {
            // Catches the timeout cancellation along with any preload exception, so neither one
            // ends the selection.
            kotlin.runCatching {
                withTimeout(preLoadTimeout) {
                    preLoadProcessorsBlock(selectorProcessors, selectionContext, activity)
                }
            }
        }
        logger().debug("Pre load all processors done")
    }

    open fun loadProcessor(
        processor: AdSelectorProcessor,
        adAdapters: List<AdAdapter>,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        activity: Activity,
        lastProcessor: AdSelectorProcessor?,
    ) {
        // Only RTB adapters whose processor type is HB_LOADER or HB_PRE_LOADER need tokens; every
        // other processor contributes its adapter score as the clearing price.
        val requiresToken = requiresRtbTokenPreload(processor)
        if (requiresToken) {
            processor.creativeApis = getBidderCreativeSupportApis(adAdapters)
            preloadHBTokensWithTimeout(activity, processor, adAdapters)
        } else {
            clearingPrice = processor.adAdapter.score
        }

        // The cached tokens are computed after the token preload, so tokens gathered by that
        // preload can be included.
        val processorState = processor.load(
            selectionContext,
            selectorControllerContext,
            activity,
            eventRequestIndex,
            getCachedTokensForAdapter(selectorControllerContext, processor),
            null,
            null,
            null
        )
        resolveProcessorState(processor, processorState, lastProcessor)
    }

    protected open fun resolveProcessorState(
        processor: AdSelectorProcessor,
        processorState: AdSelectorProcessor.States,
        lastProcessor: AdSelectorProcessor?
    ){
        // STOPPED processors do not advance the request index, so the next load reuses the same
        // index.
        if (processorState != AdSelectorProcessor.States.STOPPED) {
            eventRequestIndex += 1
        }

        // postLoaded runs before the notification; the notification itself fires only for
        // HB_RENDERER processors.
        if (processorState == AdSelectorProcessor.States.LOADED) {
            processor.postLoaded()
            invokeHbRendererLoadNotification(processor)
        }
    }

    fun getCachedTokensForAdapter(
        selectorControllerContext: SelectorControllerContext,
        processor: AdSelectorProcessor
    ): MutableMap<String, Any>? {
        // An adapter with an active filter for this ad unit gets an empty map, never the cached
        // tokens.
        if (processor.adAdapter.getActiveAdapterFilterByAdUnit(processor.adUnit) != null)
            return mutableMapOf()

        // Non-RTB adapters yield an empty name set, so they receive no tokens. Example: bidder
        // keys {a, b} and extension keys {a, c} give {a}.
        val allowedBidderNames = (processor.adAdapter as? RtbAdAdapter)
                ?.rtbBidderPayloadMap
                ?.keys
            ?: emptySet()
        val validTokens = rtbImpressionExtension
            .filterKeys { allowedBidderNames.contains(it) }

        if (validTokens.isNotEmpty()) {
            // Each token value is cut to 30 characters in the log.
            logger().debug("[RTB] Generated tokens: " +
                    "${selectorControllerContext.adUnit.type.toString()};" +
                    "${processor.adAdapter.adProviderId.toString()};" +
                    " " + validTokens.toList().map {"${it.first} to ${it.second.toString().take(30)}..."}.toString() + "}}")
        }
        // Returns a new map, so changes made by the processor do not touch rtbImpressionExtension.
        return validTokens.toMutableMap()
    }

    /**
     * Returns null on timeout and Unit when the block finishes. Unlike preLoadProcessors,
     * exceptions from the block are not caught here.
     */
    fun preloadHBTokensWithTimeout(
        activity: Activity,
        processor: AdSelectorProcessor,
        adAdapters: List<AdAdapter>
    ): Unit? =
        runBlocking {
            withTimeoutOrNull(preLoadTimeout) {
                preloadHBTokensBlock(activity, processor, adAdapters)
            }
        }

    /**
     * A null processor fails the type check and returns early as well.
     */
    private fun invokeHbRendererLoadNotification(processor: AdSelectorProcessor?) {
        if (processor?.type != AdSelectorProcessor.Types.HB_RENDERER)
            return

        notificationHandler.invokeNotification(
            notificationReason = RtbNotificationReason.LOAD,
            rtbContexts = processor.adAdapter.requestContext?.rtbContexts ?: emptyList(),
            selectorId = adSelectorId,
            rendererId = processor.adAdapter.adProviderId
        )
    }

    /**
     * Fill is checked first, so a ForceStopCondition that stopped with fill still yields
     * FINISHED_FILL.
     */
    private fun toSelectorResult(stopCondition: StopCondition) = when {
        stopCondition.isStoppedWithFill -> AdSelectorResults.FINISHED_FILL
        stopCondition is ForceStopCondition -> AdSelectorResults.FINISHED_INTERRUPTED
        else -> AdSelectorResults.FINISHED_NO_FILL
    }

    /**
     * Both conditions must hold; for example, an HB_RENDERER processor on an RTB adapter returns
     * false.
     */
    private fun requiresRtbTokenPreload(processor: AdSelectorProcessor): Boolean {
        val isRtbAdAdapter = processor.adAdapter is RtbAdAdapter
        val isHbProvider = processor.type == AdSelectorProcessor.Types.HB_LOADER
        val isPreHbProvider = processor.type == AdSelectorProcessor.Types.HB_PRE_LOADER
        return isRtbAdAdapter && (isHbProvider || isPreHbProvider)
    }

    private fun notifyMiss() {
        // Collects the winning contexts of RTB adapters from the pre-loader storage, then from the
        // loader storage. Results without an RTB adapter or without a winning context are dropped.
        notificationHandler.invokeNotification(
            notificationReason = RtbNotificationReason.MISS,
            rtbContexts = sequenceOf(preHbLoaderAdStorage, hbLoaderAdStorage)
                .mapNotNull { controller -> controller?.retrieveAdResults(null) }
                .flatten()
                .mapNotNull { (it.adAdapter as? RtbAdAdapter)?.winningContext }
                .toList(),
            selectorId = adSelectorId,
            clearingPrice = clearingPrice,
            rendererId = null
        )
    }

    private fun expireSelectionResults(
        selectorControllerContext: SelectorControllerContext
    ) {
        val selectionId = selectorControllerContext.selectionId
        // A selection id of 0 is treated as unset, and nothing is expired.
        if (selectionId != 0L) {
            hbLoaderAdStorage?.expireAdResultForSelection(selectionId, null)
            preHbLoaderAdStorage?.expireAdResultForSelection(selectionId, null)
        }
    }

    private fun sendAdSelectorFinishedEvent(
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext,
        selectorResult: AdSelectorResults
    ) {
        // The latency is measured from the timestamp set in sendAdSelectorStartedEvent.
        val payload = selectorLifecycleEvent(
            eventName = "int-selector-finished",
            adUnit = selectorControllerContext.adUnit,
            selectionId = selectorControllerContext.selectionId,
            selectorName = adSelectorId,
            requestLatencyMillis = millisSinceSelectorStarted(),
            resultReason = selectorResult.reason,
        )
        appServices.lifecycleTelemetry.emit(payload)
    }

    private fun sendAdSelectorStartedEvent(
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext
    ) {
        // Stored in selectorStartedTimestamp so that millisSinceSelectorStarted can
        // measure from it later.
        val currentTime = System.currentTimeMillis()
        selectorStartedTimestamp = currentTime
        val payload = selectorLifecycleEvent(
            eventName = "int-selector-started",
            adUnit = selectorControllerContext.adUnit,
            selectionId = selectorControllerContext.selectionId,
            selectorName = adSelectorId
        )
        appServices.lifecycleTelemetry.emit(payload)
    }

    private fun sendAdSelectorStartFailedEvent(
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext
    ) {
        // Carries the NO_ADAPTERS reason as its error code because this event is only sent when
        // there are no processors.
        val payload = selectorLifecycleEvent(
            eventName = "int-selector-start-failed",
            adUnit = selectorControllerContext.adUnit,
            selectionId = selectorControllerContext.selectionId,
            selectorName = adSelectorId,
            errorMessage = AdSelectorResults.NO_ADAPTERS.reason
        )
        appServices.lifecycleTelemetry.emit(payload)
    }
}
