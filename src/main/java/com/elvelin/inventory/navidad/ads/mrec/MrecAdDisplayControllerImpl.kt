/*
 * Shows an MREC ad inside a host view and handles its click, failure and close events. show()
 * stores the host view and callback and sets the SHOW display state. It queues showAd() only when
 * the resulting state is DISPLAYING. showAd() takes the stored ad unit result, moves a READY
 * result to DISPLAYED and hands the adapter to the container choreographer. A storage collector
 * started at construction shows the ad again after a clicked (ENDING) result is completed. A
 * failed show expires that provider's result and lets the lifecycle listener decide whether to
 * retry. The display state controller and the stored show callback are shared by every path.
 */
package com.elvelin.inventory.navidad.ads.mrec

import android.app.Activity

import com.elvelin.inventory.api.AdCallbackParams
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.ShowCode
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.apiLifecycleEvent
import com.elvelin.inventory.navidad.ads.util.adcontainer.AdContainerChoreographer
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.dispatcher.adapterLifecycleEvent
import com.elvelin.inventory.navidad.core.adapters.dispatcher.storedBaseline
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.common.running.ContainerDisplayStates
import com.elvelin.inventory.navidad.core.common.running.DisplayStateController
import com.elvelin.inventory.navidad.core.display.AdDisplayController
import com.elvelin.inventory.navidad.core.display.AdDisplayRegistry
import com.elvelin.inventory.navidad.core.display.AdShowLifecycleListener
import com.elvelin.inventory.navidad.core.display.AdUnitResultProcessor
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.inventory.navidad.logging.LogMarkers
import com.elvelin.inventory.navidad.logging.logger

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * The choreographer owns the host view that show() sets, and showAd() checks and uses that view.
 * The display state controller decides whether a show request actually displays.
 */
internal open class MrecAdDisplayControllerImpl(
    private val adStorageController: AdStorageController,
    adDisplayRegistry: AdDisplayRegistry,
    adUnitResultProcessor: AdUnitResultProcessor,
    taskExecutorService: TaskExecutorService,
    appServices: AppServices,
    private val adContainerChoreographer: AdContainerChoreographer<
            MrecAdAdapter,
        >,
    val displayStateController: DisplayStateController,
    override val adUnit: AdUnits,
) : AdDisplayController(
        adDisplayRegistry,
        adUnitResultProcessor,
        taskExecutorService,
        appServices),
    MrecAdDisplayController {

    init {
        // The collector runs for the life of the executor's scope. Each Added event only queues
        // work through onAddResultAdded, so the collector does not block.
        taskExecutorService.scope.launch {
            adStorageController.onResultAdded.collect(object : FlowCollector<AdStorageController.AdResultEvent.Added> {
                override suspend fun emit(value: AdStorageController.AdResultEvent.Added) {
                    onAddResultAdded()
                }
            })
        }
    }

    override fun show(
        activity: Activity,
        hostView: A11ModalHostView,
        o7AdsShowCallback: O7AdsShowCallback?,
    ) {
        logger().info(LogMarkers.getFor(adUnit), "show")
        taskExecutorService.ensureMainThread()
        // The callback is kept even when the display state stops this call, so failures reported
        // later still reach it.
        this.o7AdsShowCallback = o7AdsShowCallback

        // Set the app container before even start any logic. This will ensure that the container is valid when we
        // verify it in showAd.
        adContainerChoreographer.setHostView(activity, hostView)

        val displayState =
            displayStateController.setAndGet(
                displayState =
                    ContainerDisplayStates.SHOW,
            )

        // setAndGet returns the state that results from the SHOW request. Any result other than
        // DISPLAYING, such as a paused container, leaves the host view and callback stored but
        // queues no showAd().
        if (displayState != ContainerDisplayStates.DISPLAYING) {
            logger().debug("$adUnit Mrec in paused state - Exit")
            return
        }

        // Running showAd on the sequential executor keeps it in order with onAddResultAdded and
        // with show retries.
        taskExecutorService.executeTaskSequentially({
            showAd()
        })
        logger().debug("show() - Exit")
    }

    override fun close() {
        // A user-facing close always emits the adp-ad-closed telemetry.
        closeMrecAd(emitDismissedEvent = true)
    }

    override fun adShown(adAdapter: AdAdapter) {
        super.adShown(adAdapter)
        // Offline ads skip the lifecycle listener's displayed notification but still get the
        // base-class handling.
        if (!adAdapter.isOfflineAd) {
            adShowLifecycleListener?.onAdDisplayed(adAdapter.adProviderId)
        }
    }

    override fun adClicked(adAdapter: AdAdapter) {
        super.adClicked(adAdapter)
        logger().debug("adClicked() - Entry")
        val adResult = retrieveAdUnitResult(fireEvent = false)
        if (adResult == null) {
            logger().debug("adClicked() - ad unit result null - Exit")
            return
        }

        // ENDING marks a clicked result. onAddResultAdded waits for this state before completing
        // the result and showing again.
        adResult.state =
            AdUnitResultStates.ENDING
        adUnitResultProcessor.onUpdateAdUnitResult(
            adUnit,
            adResult,
        )
        logger().debug("adClicked() - Exit")
    }

    override fun adShowFailed(
        adAdapter: AdAdapter?,
        error: SiriusError,
    ) {
        // Must run on the main thread. The listener's decision later moves work back onto the
        // sequential and main-thread executors.
        taskExecutorService.ensureMainThread()

        val adProviderId = adAdapter?.adProviderId

        logger().info(
            LogMarkers.getFor(adUnit),
            "Ad show failed: ${adProviderId ?: "null"} [$error]",
        )

        // Get ad show lifecycle listener
        val listener: AdShowLifecycleListener? = adShowLifecycleListener

        // If ad or provider is null, or listener is null, there's no way to continue with the retry process
        if ((adAdapter == null) || (adProviderId == null) || (listener == null)) {
            // The callback gets the adapter's ad info and params, or null-based values when the
            // adapter is null.
            o7AdsShowCallback?.onAdShowFailed(
                adInfo = adAdapter?.adInfo,
                error = error,
                params = AdCallbackParams.from(adAdapter)
            )
            return
        }

        // Expire the failed provider's ad result
        adStorageController.expireAdResultForSelection(0L, adProviderId)

        // Retry showing if the listener allows it, otherwise report the failure
        listener.onAdShowFailed(adProviderId) { onAdShowFailedRetryListener ->
            if (onAdShowFailedRetryListener) {
                taskExecutorService.executeTaskSequentially({
                    // showAd returns false only when no ad unit result is available. Only then is
                    // the retry counted as failed and reported with the first error.
                    if (!showAd(isRetry = true)) {
                        taskExecutorService.executeTaskOnMainThread({
                            o7AdsShowCallback?.onAdShowFailed(
                                adInfo = adAdapter.adInfo,
                                error = error,
                                params = AdCallbackParams.from(adAdapter)
                            )
                        })
                    }
                })
            } else {
                taskExecutorService.executeTaskOnMainThread({
                    o7AdsShowCallback?.onAdShowFailed(
                        adInfo = adAdapter.adInfo,
                        error = error,
                        params = AdCallbackParams.from(adAdapter)
                    )
                })
            }
        }
    }

    fun closeMrecAd(emitDismissedEvent: Boolean) {
        logger().debug("close() - Entry")

        // HIDE is set before any early return, so the container stops displaying even when there
        // is nothing to close.
        displayStateController.setAndGet(ContainerDisplayStates.HIDE)

        val adResult = retrieveAdUnitResult(fireEvent = false)

        if (adResult == null) {
            logger().debug("close() - ad unit null - Exit")
            return
        }

        // A READY result was never displayed, so no adapter close, telemetry or container cleanup
        // is needed.
        if (adResult.state == AdUnitResultStates.READY) {
            logger().debug("close() - Ad state is ${adResult.state}, ad was not shown yet - Exit")
            return
        }

        // The result is expired before the adapter is closed, so a later showAd call finds no live
        // result. The cast assumes the stored adapter is an MrecAdAdapter.
        adResult.state =
            AdUnitResultStates.EXPIRED
        (adResult.adAdapter as MrecAdAdapter).closeAd()

        if (emitDismissedEvent) {
            invokeMrecAdDismissedEvent(adResult.adAdapter)
        }
        // The container is hidden before it is cleaned. Clearing the callback afterwards stops
        // later events from reaching the closed caller.
        adContainerChoreographer.hide(appServices, adUnit)
        adContainerChoreographer.clean()
        o7AdsShowCallback = null

        logger().debug("close() - Exit")
    }

    internal fun onAddResultAdded() {
        logger().debug("onAddResultAdded() - Entry")

        // Example: a click sets ENDING, a new result is added, this task marks the result
        // COMPLETED and, if the container is still displaying, calls showAd.
        taskExecutorService.executeTaskSequentially({
            val adResult = retrieveAdUnitResult(fireEvent = false)
            if (adResult == null) {
                logger().debug("onAddResultAdded() - Ad unit result null - Exit")
                return@executeTaskSequentially
            }

            // Results in any other state are left alone. Without this check, every stored addition
            // would show the ad again.
            if (adResult.state != AdUnitResultStates.ENDING) {
                logger().debug("onAddResultAdded() - Not ENDING result - Exit")
                return@executeTaskSequentially
            }

            adResult.state =
                com.elvelin.inventory.navidad.core.storage.AdUnitResultStates.COMPLETED

            // The result is already COMPLETED at this point, so a hidden or paused container keeps
            // that state without displaying anything.
            if (!displayStateController.isDisplaying) {
                logger().debug("$adUnit onAddResultAdded() - Mrec should not be shown")
                return@executeTaskSequentially
            }

            showAd()
        })

        logger().debug("onAddResultAdded() - Exit")
    }

    private fun showAd(isRetry: Boolean = false): Boolean {
        logger().debug("showAd() - Entry")

        val adResult = retrieveAdUnitResult(fireEvent = false)
        // With no result, the display state becomes HIDE. The not-ready event fires only on a
        // first attempt, because a failed retry is reported through onAdShowFailed instead.
        if (adResult == null) {
            if (!isRetry) {
                taskExecutorService.executeTaskOnMainThread({
                    fireAdNotReady()
                })
            }
            logger().debug("showAd() - Ad unit result null - Exit")
            displayStateController.setAndGet(ContainerDisplayStates.HIDE)
            return false
        }

        // Only a READY result sends the retrieved event and moves to DISPLAYED. Other states, such
        // as COMPLETED after a click, are passed to invokeShow unchanged.
        var nextState = adResult.state
        val isReadyStart = adResult.state === AdUnitResultStates.READY

        if (isReadyStart) {
            sendAdRetrievedEvent(adResult = adResult)

            if (!isRetry) {
                appServices.lifecycleTelemetry.emit(
                    apiLifecycleEvent(
                        eventName = "api-ad-show",
                        adUnit = adUnit,
                    )
                )
            }

            nextState = com.elvelin.inventory.navidad.core.storage.AdUnitResultStates.DISPLAYED
        }

        val ad = adResult.adAdapter as MrecAdAdapter

        // The task checks the container again at run time. An invalid container emits the
        // adp-ad-show-failed telemetry and goes through adShowFailed, which may retry.
        invokeShow(
            adUnitResult = adResult,
            task = {

                if (!adContainerChoreographer.isAppContainerValid()) {
                    invokeMrecAdShowFailedEvent(
                        ad,
                        AdAdapterShowErrors.OTHER.reason,
                        "app container invalid"
                    )
                    adShowFailed(ad, SiriusError(ShowCode.MISSING_VIEW_CONTAINER))
                    return@invokeShow
                }

                if (isReadyStart) {
                    // onAdWillShow is called only on the first display of a READY result, not on
                    // redisplays.
                    onAdWillShow(ad)
                }

                adContainerChoreographer.display(
                    ad,
                    appServices,
                    adUnit,
                    this,
                )
            },
            state = nextState,
        )

        logger().debug("showAd() - Exit")
        return true
    }

    /**
     * Unlike closeMrecAd, this sets PAUSE and keeps the ad unit result unexpired. It only hides
     * the container, on the main thread.
     */
    private fun hide() {
        logger().debug("hide() - Entry")
        displayStateController.setAndGet(ContainerDisplayStates.PAUSE)
        taskExecutorService.executeTaskOnMainThread({
            adContainerChoreographer.hide(appServices, adUnit)
        })

        logger().debug("hide() - Exit")
    }

    private fun invokeMrecAdDismissedEvent(adAdapter: AdAdapter) {
        // No telemetry is emitted without a request context. The latency is the ended time minus
        // the show-resolved time, so 5000 minus 2000 gives 3000 ms.
        val requestContext = adAdapter.requestContext ?: return

        appServices.lifecycleTelemetry.emit(
            adapterLifecycleEvent(
                eventId = "adp-ad-closed",
                adAdapter = adAdapter,
                latencyMs = requestContext.adEndedTimestamp - requestContext.adShowResolvedTimestamp
            )
        )
    }

    private fun invokeMrecAdShowFailedEvent(adAdapter: AdAdapter, showFailReason: String, errorMessage: String) {
        // The latency is null when there is no request context. Otherwise it is the show-resolved
        // time minus the stored baseline.
        val requestContext = adAdapter.requestContext
        appServices.lifecycleTelemetry.emit(
            adapterLifecycleEvent(
            eventId = "adp-ad-show-failed",
            adAdapter = adAdapter,
            latencyMs = requestContext?.let {
                it.adShowResolvedTimestamp - it.storedBaseline()
            },
            reason = showFailReason,
            errorMessage = errorMessage,
        ))
    }
}
