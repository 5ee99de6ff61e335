/*
 * Runs one ad selection and reports its lifecycle as telemetry. `startSelection` is the entry
 * point: with no adapters it emits a start-failed event and returns `NO_ADAPTERS`; otherwise it
 * emits a started event, records the start time, delegates to `startSelector`, and emits a
 * finished event with latency and result reason. `getActiveStopConditions` is evaluated separately
 * and emits a stopped event through the `appServices` saved by `startSelection`, so that event is
 * only sent once `startSelection` has run.
 */
package com.elvelin.inventory.navidad.core.selection

import android.app.Activity

import com.elvelin.inventory.api.core.CreativeApi
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.rtb.RtbDataConsumerAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.common.AdSelectorResults
import com.elvelin.inventory.navidad.core.common.StopConditions
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.selection.conditions.StopCondition
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.selection.processors.AdSelectorProcessor
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.logging.logMarker
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

import java.util.concurrent.TimeUnit

abstract class BaseAdSelector(
    val taskExecutorService: TaskExecutorService?,
    selectorTimeoutSecs: Int
) : AdSelector {
    /**
     * Zero means the started event has not been sent yet; `millisSinceSelectorStarted` treats any
     * non-positive value as "not started".
     */
    protected var selectorStartedTimestamp = 0L
    override val adSelectorId: String
        get() = adSelectorType.systemName

    /**
     * For example, `selectorTimeoutSecs` of 30 gives 30000.
     */
    override val selectorTimeoutMillis: Long = TimeUnit.SECONDS.toMillis(selectorTimeoutSecs.toLong())

    /**
     * Returns null rather than an elapsed time measured from the epoch when the start time was
     * never recorded.
     */
    protected fun millisSinceSelectorStarted(): Long? =
        selectorStartedTimestamp.takeIf { it > 0 }?.let { startTime ->
            System.currentTimeMillis() - startTime
        }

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
    ): AdSelectorResults? {
        // Stored before any work so that `sendAdSelectorStoppedEvent`, which reads this field
        // rather than taking a parameter, can emit while the selection runs.
        this.appServices = appServices

        // With an empty list, `startSelector` is never called and neither the started nor the
        // finished event is sent.
        val results = if (adAdapters.isEmpty()) {
            sendAdSelectorStartFailedEvent(appServices, selectorControllerContext)
            AdSelectorResults.NO_ADAPTERS
        } else {
            sendAdSelectorStartedEvent(appServices, selectorControllerContext)
            // The finished event is attached with `also`, so the result is returned unchanged; if
            // `startSelector` throws `InterruptedException`, no finished event is emitted.
            startSelector(
                activity = activity,
                adAdapters = adAdapters,
                stopConditions = stopConditions,
                adStorageController = adStorageController,
                appServices = appServices,
                selectorControllerContext = selectorControllerContext
            ).also { sendAdSelectorFinishedEvent(appServices, selectorControllerContext, it) }
        }

        return results
    }

    @Throws(InterruptedException::class)
    open fun startSelector(
        activity: Activity,
        adAdapters: List<AdAdapter>,
        stopConditions: List<StopCondition>,
        adStorageController: AdStorageController,
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext
    ): AdSelectorResults? {
        // The default does no selection, so the finished event then carries a null result reason.
        return null
    }

    override fun getActiveStopConditions(
        selectionContext: SelectionContext,
        stopConditions: List<StopCondition>
    ): List<StopCondition> {
        // An interrupted selection (its timeout elapsed) ends here.
        if (Thread.interrupted()) throw InterruptedException()
        // `partition` is the terminal step, so every condition's `isStopped` runs once and each
        // stopped one is logged before the split into fill and no-fill groups.
        val (fillStopConditions, noFillStopConditions) = stopConditions.asSequence()
            .filter { it.isStopped(selectionContext) }
            .onEach { logStopCondition(selectionContext, it.name) }
            .partition { it.isStoppedWithFill }

        return when {
            fillStopConditions.isNotEmpty() || noFillStopConditions.isNotEmpty() -> {
                // Conditions stopped with fill come first, in reverse order
                val activeStopConditions = fillStopConditions.reversed() + noFillStopConditions
                // Only reached with a non-empty list, which the stopped event depends on because
                // it reads the first element.
                sendAdSelectorStoppedEvent(selectionContext, activeStopConditions)

                activeStopConditions
            }

            else -> {
                logger().debug("No stop condition met")

                emptyList()
            }
        }
    }

    fun getBidderCreativeSupportApis(
        adAdapters: List<AdAdapter>
    ): List<CreativeApi> {
        // Adapters that are not `RtbDataConsumerAdapter` are dropped; when several share a
        // `networkId`, the first one in adapter order is kept.
        return adAdapters
            .mapNotNull { (it as? RtbDataConsumerAdapter)?.creativeApis }
            .distinctBy { it.networkId }
    }

    /**
     * Null until `startSelection` assigns it; while null, stopped events are silently skipped.
     */
    protected var appServices: AppServices? = null
    var adStorageController: AdStorageController? = null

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
        ).also {
            logger().debug("startSelection(AdSelectorResults - NO_ADAPTERS) - Exit")
        }
    }

    private fun sendAdSelectorStartedEvent(
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext
    ) {
        // Set only on the path that has adapters, so the latency reported by the finished event
        // covers the `startSelector` call alone.
        selectorStartedTimestamp = System.currentTimeMillis()

        appServices.lifecycleTelemetry.emit(
            selectorLifecycleEvent(
                eventName = "int-selector-started",
                adUnit = selectorControllerContext.adUnit,
                selectionId = selectorControllerContext.selectionId,
                selectorName = adSelectorId,
            )
        )
    }

    private fun sendAdSelectorFinishedEvent(
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext,
        selectionResult: AdSelectorResults?
    ) {
        appServices.lifecycleTelemetry.emit(
            selectorLifecycleEvent(
                eventName = "int-selector-finished",
                adUnit = selectorControllerContext.adUnit,
                selectionId = selectorControllerContext.selectionId,
                selectorName = adSelectorId,
                requestLatencyMillis = millisSinceSelectorStarted(),
                resultReason = selectionResult?.reason
            )
        ).also {
            logger().debug("startSelection(AdSelectorResults - ${selectionResult?.name}) - Exit")
        }
    }

    private fun sendAdSelectorStoppedEvent(
        selectionContext: SelectionContext,
        activeStopConditions: List<StopCondition>
    ) {
        // `first()` is safe here only because the caller passes a non-empty list; `stopReason`
        // therefore names the last fill-stopped condition if there is one, otherwise the first
        // no-fill one.
        appServices?.lifecycleTelemetry?.emit(
            selectorLifecycleEvent(
                eventName = "int-selector-stopped",
                adUnit = selectionContext.selectorControllerContext.adUnit,
                selectionId = selectionContext.selectionId,
                selectorName = adSelectorType.systemName,
                stopReason = activeStopConditions.first().name.id
            )
        )
    }

    /**
     * Receives the condition's `StopConditions` name, not the condition itself, and logs it at
     * info level under the ad unit type's marker.
     */
    private fun logStopCondition(selectionContext: SelectionContext, stopCondition: StopConditions) {
        logger().info(
            selectionContext.selectorControllerContext.adUnit.type.logMarker,
            "Stop condition: $stopCondition"
        )
    }
}
