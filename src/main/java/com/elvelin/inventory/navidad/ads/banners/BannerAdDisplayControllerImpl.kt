package com.elvelin.inventory.navidad.ads.banners

import android.app.Activity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.elvelin.inventory.api.AdCallbackParams
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.ShowCode
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.apiLifecycleEvent
import com.elvelin.inventory.navidad.adapters.rtb.renderers.RtbRendererBannerAdapter
import com.elvelin.inventory.navidad.ads.banners.core.BannerAdUnitResult
import com.elvelin.inventory.navidad.ads.banners.ui.BannerAdContainerChoreographer
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.common.running.ContainerDisplayStates
import com.elvelin.inventory.navidad.core.common.running.DisplayStateController
import com.elvelin.inventory.navidad.core.display.AdDisplayController
import com.elvelin.inventory.navidad.core.display.AdDisplayRegistry
import com.elvelin.inventory.navidad.core.display.stopwatch.StopWatchTimer
import com.elvelin.inventory.navidad.core.display.stopwatch.StopWatchTimerCallback
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.inventory.navidad.logging.LogMarkers
import com.elvelin.inventory.navidad.logging.logger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Controller that allows banner ads to be shown, hidden and loaded or reloaded when it's needed
 *
 * @param adStorageController - data storage where shown and to be shown ads reside
 * @param adDisplayRegistry - registry for banner ad display controller
 * @param taskExecutorService - service that runs tasks on background threads
 * @param bannerAdDisplayChoreographer - handler that shows and loads the ad
 * @param adUnit - provided ad unit type (banner in this case)
 *
 */
class BannerAdDisplayControllerImpl(private val adStorageController: AdStorageController,
                                    adDisplayRegistry: AdDisplayRegistry,
                                    adUnitResultProcessor: BannerAdUnitResultProcessor,
                                    taskExecutorService: TaskExecutorService,
                                    private val bannerAdDisplayChoreographer: BannerAdContainerChoreographer,
                                    appServices: AppServices,
                                    override val adUnit: AdUnits,
                                    private val displayStateController: DisplayStateController,
                                    private val appLifecycleProvider: AppLifecycleProvider):
    AdDisplayController(adDisplayRegistry,
        adUnitResultProcessor, taskExecutorService, appServices), BannerAdDisplayController, StopWatchTimerCallback {

    private var bannerAdAdapter: BannerAdAdapter? = null
    private var lifecycleOwner: LifecycleOwner? = null
    private var stopWatchTimer: StopWatchTimer =
            StopWatchTimer(this, BANNER_STOPWATCH_TIMER_NAME)
    /**
     * Multiplier for the reload interval while no new ad arrives. It starts at 1, rises by one per
     * reschedule up to bannerAdLoadCounterLimit, and goes back to 1 on READY. With a 10000 ms
     * interval and limit 3 the waits are 10000, 20000, 30000, then 30000 from then on.
     */
    private var bannerAdRetryLoadCounter = 1L
    private var bannerAdLoadCounterLimit = 3L
    override var autoLoad: Boolean = true

    private val bannerLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            hideInternal(ContainerDisplayStates.STOP)
        }
    }

    init {
        // Collect ad storage additions for the lifetime of the executor scope
        @Suppress("OPT_IN_USAGE")
        taskExecutorService.scope.launch {
            adStorageController.onResultAdded.collect { onAddResultAdded() }
        }
    }

    /**
     * Shows the banner ad or loads it in background
     * @param hostView - pre-defined view that will host the banner
     */
    override fun show(hostView: A11ModalHostView, activity: Activity, o7AdsShowCallback: O7AdsShowCallback?) {
        Timber.i( "$adUnit DisplayController show() - Entry")

        // Each show replaces the callback, so only the latest caller gets later failures and the
        // dismissal.
        this.o7AdsShowCallback = o7AdsShowCallback

        // Everything after this touches views and lifecycle observers, so show() must be called on
        // the main thread.
        taskExecutorService.ensureMainThread()

        appServices.lifecycleTelemetry.emit(apiLifecycleEvent("api-ad-show", adUnit))

        lifecycleOwner?.lifecycle?.removeObserver(bannerLifecycleObserver)
        lifecycleOwner = activity as? LifecycleOwner
        // Only a LifecycleOwner activity gets automatic hideInternal(STOP) on destroy. Other
        // activities need an explicit hide.
        lifecycleOwner?.lifecycle?.addObserver(bannerLifecycleObserver)

        bannerAdDisplayChoreographer.setIsAdjustable(true)
        bannerAdDisplayChoreographer.setHostView(activity, hostView)

        // The returned state can differ from SHOW, for example while the app is in the background.
        val displayState = displayStateController.setAndGet(ContainerDisplayStates.SHOW)
        // Show refers to making the banner visible and starting the clocks & loading the ad
        // If the app is in the background, it will not actually show it, but allow the ad to be loaded
        if (displayState != ContainerDisplayStates.DISPLAYING) {
            logger().debug("$adUnit DisplayController Banner in paused state - Exit")

            // Since we are not in a displaying state, we do not need to continue
            return
        }

        taskExecutorService.executeTaskSequentially {
            if (!processAdResultUpdate(false)) {
                o7AdsShowCallback?.onAdShowFailed(null, SiriusError(ShowCode.AD_NOT_READY))
            }
        }

        logger().debug("$adUnit DisplayController show() - Exit")
    }

    /**
     * Hides the banner ad and cleans up the stopwatch state.
     */
    override fun hide() {
        logger().debug("$adUnit DisplayController hide")
        // Posted to the main thread, so hide() may be called from any thread.
        taskExecutorService.executeTaskOnMainThread {
            hideInternal(ContainerDisplayStates.HIDE)
        }
        logger().debug("$adUnit DisplayController hide() - Exit")
    }

    /**
     * Determines the state that the banner should enter based on state set
     * It can do several things:
     * a) Fetch the ad from the provider
     * b) Clean ad completed state and load new ad for banner container
     * c) Hide banner container and take its parent empty space
     *
     * @param isTimerThread - Whether timelimit reached intiated thread is a timer thread
     */
    override fun timeLimitReached(isTimerThread: Boolean) {
        logger().debug("$adUnit DisplayController timeLimitReached(isTimerThread: $isTimerThread) - Entry")
        val runnable = Runnable {
            if (!displayStateController.isDisplaying) {
                logger().debug("$adUnit DisplayController Banners should not be shown")
                return@Runnable
            }

            processAdResultUpdate(true)
        }

        // Timer callbacks are moved to the sequential executor. Other callers run the update
        // inline on their own thread.
        if (isTimerThread) {
            taskExecutorService.executeTaskSequentially(runnable)
        } else {
            runnable.run()
        }

        logger().debug("$adUnit DisplayController timeLimitReached() - Exit")
    }

    override fun adShown(adAdapter: AdAdapter) {
        super.adShown(adAdapter)

        if (!adAdapter.isOfflineAd) {
            adShowLifecycleListener?.onAdDisplayed(adAdapter.adProviderId)
        }
    }

    override fun adClicked(adAdapter: AdAdapter) {
        super.adClicked(adAdapter)
        canNewSelectionBegin(adAdapter)
    }

    override fun adShowFailed(adAdapter: AdAdapter?, error: SiriusError) {
        taskExecutorService.ensureMainThread()

        val adProviderId = adAdapter?.adProviderId
        val adShowDisconnectListener = adShowLifecycleListener

        // Only online ads with a provider id and a registered listener take this path. Their
        // result is expired and the listener decides whether a replacement is attempted.
        if (adAdapter != null && adProviderId != null && adShowDisconnectListener != null && !adAdapter.isOfflineAd) {
            logger().info(LogMarkers.getFor(adUnit),  "Ad show failed: $adProviderId [$error]")
            adStorageController.expireAdResultForSelection(0, adProviderId)
            adShowDisconnectListener.onAdShowFailed(adProviderId) { isDisplaying ->
                if (isDisplaying) {
                    taskExecutorService.executeTaskSequentially {
                        // The failure reaches the app callback only if no other stored result
                        // could be processed.
                        if (!processAdResultUpdate(false)) {
                            taskExecutorService.executeTaskOnMainThread {
                                o7AdsShowCallback?.onAdShowFailed(adAdapter.adInfo, error, AdCallbackParams.from(adAdapter))
                            }
                        }
                    }
                } else {
                    taskExecutorService.executeTaskOnMainThread {
                        o7AdsShowCallback?.onAdShowFailed(adAdapter.adInfo, error, AdCallbackParams.from(adAdapter))
                    }
                }

            }
        } else {
            // Offline ads and failures without a listener use the base handling. A known adapter
            // also pulls the stopwatch near completion so a new selection begins soon.
            super.adShowFailed(adAdapter, error)
            if (adAdapter != null) {
                canNewSelectionBegin(adAdapter)
            }
        }
    }

    override fun adDismissed(adAdapter: AdAdapter) {
        super.adDismissed(adAdapter)

        if (!adAdapter.isOfflineAd) {
            val bannerDisplayStrategy = adDisplayStrategy
            if (bannerDisplayStrategy == null) {
                logger().warn("Display strategy is null")
                return
            }

            val result = bannerDisplayStrategy.retrieveAd()
            if (result == null) {
                logger().warn("$adUnit DisplayController adDismissed - no ad result in storage")
                return
            }

            // Assumes storage for this unit holds only BannerAdAdapter results; any other type
            // throws ClassCastException.
            val bannerAdAdapter = result.adAdapter as BannerAdAdapter
            if (bannerAdAdapter.adProviderId == adAdapter.adProviderId) {
                // If we are processing the same ad adapter, we should restart the time sequence
                // This should only ever execute for RTB renderers

                if (bannerAdAdapter is RtbRendererBannerAdapter) {
                    // Only RTB renderers restart the stopwatch on dismissal, and only when the
                    // dismissed adapter is the one currently in storage.
                    val remainingRandomTime =
                        stopWatchTimer.calculateRemainingTimeMillis((result as BannerAdUnitResult).endingTimeIntervalMillis)
                    stopWatchTimer.start(remainingRandomTime, false)
                }
            }
        }
    }

    /**
     * There are many states in which the banner ad can be when it is subjected for processing the
     * result.
     *
     * @param afterTimeLimitReached - whether the processing of ad is performed after time has expired or not
     */
    fun processAdResultUpdate(afterTimeLimitReached: Boolean): Boolean {
        logger().debug("$adUnit DisplayController processAdResultUpdate(AfterTimeLimitReached - $afterTimeLimitReached) - Entry")
        val bannerDisplayStrategy = adDisplayStrategy as BannerAdDisplayStrategy?
        if (bannerDisplayStrategy == null) {
            // A missing strategy retries after a fixed 3000 ms, not scaled by the retry counter.
            val fetchAgainTime = DEFAULT_RELOAD_TIME_INTERVAL_MILLIS

            logger().debug("$adUnit DisplayController Display strategy is null. Retrying to fetch in $fetchAgainTime millis")
            stopWatchTimer.start(fetchAgainTime, true)

            return false
        }

        // The strategy's limit replaces the current one only when it is positive. A zero or
        // negative value keeps the previous limit, which starts at 3.
        if (bannerDisplayStrategy.loadCounterLimit > 0) {
            bannerAdLoadCounterLimit = bannerDisplayStrategy.loadCounterLimit
        }

        val reloadTimeIntervalInMillis = bannerDisplayStrategy.reloadTimeIntervalMillis
        val bannerAdUnitResultProcessor = adUnitResultProcessor as BannerAdUnitResultProcessor
        val result = bannerDisplayStrategy.retrieveAd() as BannerAdUnitResult?
        if (result == null) {
            // An empty storage during show() just reports failure. Only the timer path notifies
            // the processor and schedules a retry with the growing delay.
            if (!afterTimeLimitReached) {
                logger().debug("$adUnit DisplayController No providers in ad storage.")

                return false
            } else {
                logger().debug("$adUnit DisplayController No providers in ad storage. Retrying in ${reloadTimeIntervalInMillis*bannerAdRetryLoadCounter} millis")

                // Update load state for banner
                bannerAdUnitResultProcessor.onUpdateAdUnitResult(adUnit, null)

                // We should try fetching again after the reload interval
                stopWatchTimer.start(reloadTimeIntervalInMillis * bannerAdRetryLoadCounter, false)

                updateBannerAdRetryLoadCounter()

                return false
            }
        }

        // Stored before the state switch, so hideInternal reports the dismissal for this adapter
        // even when the state is EXPIRED.
        bannerAdAdapter = result.adAdapter
        // The elapsed time is recorded only on the timer path and only for results past READY.
        if (afterTimeLimitReached && isAdUnitInShowingState(result.state)) {
            // Record how long the current ad has been shown
            bannerAdUnitResultProcessor.updateShownTimeInterval(
                adUnit, result,
                stopWatchTimer.elapsedTime
            )
        }

        when (result.state) {
            AdUnitResultStates.READY ->{
                logger().debug("$adUnit DisplayController READY state set")
                // With autoLoad off, the timer path returns without starting the stopwatch again,
                // so timed rotation stops on this ad until another path calls
                // processAdResultUpdate.
                if (afterTimeLimitReached && !autoLoad) {
                    logger().debug("$adUnit DisplayController autoLoad disabled; not advancing to next ad")
                    return true
                }
                // Cleaning state in case we are executing this at runtime
                resetBannerAdRetryLoadCounter()
                // Reset the shown time interval for the new ad
                bannerAdUnitResultProcessor.updateShownTimeInterval(adUnit, result, 0)

                // Send telemetry signal
                sendAdRetrievedEvent(result)

                // The retry counter, shown time and telemetry are already updated, but the ad
                // stays in storage. Returning false makes show() report AD_NOT_READY.
                if (!displayStateController.isDisplaying) {
                    logger().debug("$adUnit DisplayController READY but not displaying yet; keeping in storage")
                    return false
                }

                // Launch the ad
                taskExecutorService.executeTaskOnMainThread {
                    // Display state and app start are checked again when the main-thread task
                    // runs, because either may have changed after the task was posted.
                    if (displayStateController.isDisplaying && appLifecycleProvider.isStarted) {
                        // Reads the field when the task runs, not the value set above.
                        bannerAdDisplayChoreographer.display(bannerAdAdapter!!, appServices, adUnit, this)
                    }
                }

                // A fresh ad runs until its ending interval.
                stopWatchTimer.start(result.endingTimeIntervalMillis, true)
            }

            AdUnitResultStates.DISPLAYED ->{
                logger().debug("$adUnit DisplayController DISPLAYED state set")
                taskExecutorService.executeTaskOnMainThread {
                    if (displayStateController.isDisplaying) {
                        bannerAdDisplayChoreographer.display(appServices, adUnit, this)
                    }
                }
                // DISPLAYED resumes the stopwatch for the time left until the ending interval.
                // ENDING below waits for the time left until the completed interval.
                val endingTimeInterval = stopWatchTimer.calculateRemainingTimeMillis(
                    result.endingTimeIntervalMillis
                )

                stopWatchTimer.start(endingTimeInterval, false)
            }

            AdUnitResultStates.ENDING -> {
                logger().debug("$adUnit DisplayController ENDING state set")
                taskExecutorService.executeTaskOnMainThread {
                    if (displayStateController.isDisplaying) {
                        bannerAdDisplayChoreographer.display(appServices, adUnit, this)
                    }
                }
                val completeTimeInterval = stopWatchTimer.calculateRemainingTimeMillis(
                    result.completedTimeIntervalMillis
                )
                stopWatchTimer.start(completeTimeInterval, false)
            }

            AdUnitResultStates.COMPLETED -> {
                logger().debug("$adUnit DisplayController COMPLETED state set afterTimeLimitReached: $afterTimeLimitReached")
                // On the timer path a COMPLETED result starts no timer here. Only calls with
                // afterTimeLimitReached false redisplay and reschedule it.
                if (!afterTimeLimitReached) {
                    taskExecutorService.executeTaskOnMainThread {
                        // Provider ids containing "o7offline" get their existing adapter passed
                        // back to display. Every other id uses the display call without an
                        // adapter.
                        if (displayStateController.isDisplaying && bannerAdAdapter != null && bannerAdAdapter!!.adProviderId.contains("o7offline")) {
                            // For Offline Ad, we can reuse the view
                            bannerAdDisplayChoreographer.display(bannerAdAdapter!!, appServices, adUnit, this)
                        } else if (displayStateController.isDisplaying) {
                            bannerAdDisplayChoreographer.display(appServices, adUnit, this)
                        }
                    }

                    logger().debug("$adUnit DisplayController COMPLETED. rescheduling in ${reloadTimeIntervalInMillis*bannerAdRetryLoadCounter} millis")

                    // Rescheduling here also increases the retry counter, so repeated COMPLETED
                    // results back off the same way as empty storage.
                    stopWatchTimer.start(reloadTimeIntervalInMillis*bannerAdRetryLoadCounter, false)

                    updateBannerAdRetryLoadCounter()
                }
            }

            // EXPIRED restarts no timer, but the method still returns true.
            AdUnitResultStates.EXPIRED ->{
                // Do nothing
            }
        }

        logger().debug("$adUnit DisplayController processAdResultUpdate() - Exit")
        return true
    }

    private fun updateBannerAdRetryLoadCounter() {
        if (bannerAdRetryLoadCounter < bannerAdLoadCounterLimit) {
            bannerAdRetryLoadCounter++
        }
    }

    private fun resetBannerAdRetryLoadCounter() {
        bannerAdRetryLoadCounter = 1
    }

    private fun isAdUnitInShowingState(adUnitResultStates: AdUnitResultStates): Boolean {
        // Every state other than READY counts as already showing.
        return adUnitResultStates != AdUnitResultStates.READY
    }

    /**
     *  Internal implementation of the banner hiding
     */
    private fun hideInternal(displayState: ContainerDisplayStates) {
        logger().debug("$adUnit DisplayController hideInternal")
        // We must ensure everything is run on the main thread
        taskExecutorService.ensureMainThread()

        // This must run before the display state changes below, because completeCurrentAd returns
        // early once the controller is no longer displaying.
        if (bannerAdDisplayChoreographer.expireAdAfterHide()) {
            completeCurrentAd()
        }

        // Hide the banner
        displayStateController.setAndGet(displayState)
        bannerAdDisplayChoreographer.hide(appServices, adUnit)

        // Only an explicit hide cleans the container. STOP and other states keep its content.
        if (displayState == ContainerDisplayStates.HIDE) {
            bannerAdDisplayChoreographer.clean()
        }

        // This stops the timer
        taskExecutorService.executeTaskSequentially {
            stopWatchTimer.stop()
        }

        logger().debug("$adUnit DisplayController hideInternal() - AppInStoppedState - ${!appLifecycleProvider.isStarted}")

        // Publish ad dismissed in callback only when user has requested hide
        if (displayState == ContainerDisplayStates.HIDE) {
            bannerAdAdapter?.let {
                o7AdsShowCallback?.onAdDismissed(it.adInfo, AdCallbackParams.from(it))
            }
            o7AdsShowCallback = null
        }

        // Unregister lifecycle observer only on explicit hide or host destruction
        if (displayState == ContainerDisplayStates.HIDE || displayState == ContainerDisplayStates.STOP) {
            lifecycleOwner?.lifecycle?.removeObserver(bannerLifecycleObserver)
            lifecycleOwner = null
        }

        logger().debug("$adUnit DisplayController hideInternal() - Exit")
    }

    /**
     * After ad has been added to the providers, this observer should get a notification
     */
    fun onAddResultAdded() {
        taskExecutorService.executeTaskSequentially {
            if (!displayStateController.isDisplaying) {
                logger().debug("$adUnit DisplayController onAddResultAdded() - Banners should not be shown")
                return@executeTaskSequentially
            }
        }
    }

    /**
     * Moves the stopwatch near the completed state of the current ad so that
     * a new selection can begin shortly
     */
    private fun canNewSelectionBegin(adAdapter: AdAdapter) {
        if (adAdapter.isOfflineAd) {
            return
        }

        taskExecutorService.executeTaskSequentially {
            val bannerDisplayStrategy = adDisplayStrategy
            if (bannerDisplayStrategy == null) {
                logger().warn("Display strategy is null")
                return@executeTaskSequentially
            }

            val result = bannerDisplayStrategy.retrieveAd()
            if (result == null) {
                logger().error("Current storage adapter result is null!")
                return@executeTaskSequentially
            }

            val bannerAdAdapter = result.adAdapter as BannerAdAdapter
            if (bannerAdAdapter.adProviderId != adAdapter.adProviderId) {
                logger().error("Current adapter and storage adapter don't match [current=${adAdapter.adProviderId}, storage=${bannerAdAdapter.adProviderId}]")
                return@executeTaskSequentially
            }

            // Jumps the elapsed time to 90% of the completed interval, then fires after 3000 ms.
            // For a 30000 ms interval, elapsed becomes 27000.
            val nearCompletedTimeStamp = getEndingStateTimeIntervalNearCompletedState(bannerAdAdapter)
            logger().debug("$adUnit DisplayController stopwatchTimer.elapsedTime() = ${stopWatchTimer.elapsedTime}")
            stopWatchTimer.setElapsedTime(nearCompletedTimeStamp)
            stopWatchTimer.start(3000, false)
        }
    }

    private fun getEndingStateTimeIntervalNearCompletedState(bannerAdAdapter: BannerAdAdapter): Long {
        // Truncated toward zero, for example 12345 * 0.9 = 11110.5 gives 11110.
        return (bannerAdAdapter.completedTimeIntervalMillis * 0.9).toLong()
    }

    /**
     * Completes the current banner ad by moving the stopwatch near its completed state
     */
    fun completeCurrentAd() {
        logger().debug("$adUnit DisplayController Complete current ad")
        if (!displayStateController.isDisplaying) {
            logger().debug("$adUnit DisplayController Complete current ad ignored, banner is hidden")
            return
        }
        val bannerDisplayStrategy = adDisplayStrategy
        if (bannerDisplayStrategy == null) {
            logger().warn("Display strategy null")
            return
        }

        val result = bannerDisplayStrategy.retrieveAd()
        if (result == null) {
            logger().debug("$adUnit DisplayController No valid ad result")
            return
        }

        // Check if the result we're looking at is an offline ad
        if (result.adAdapter.isOfflineAd) {
            logger().debug("$adUnit DisplayController Complete on offline ad, ignoring")
            return
        }

        logger().debug("$adUnit DisplayController Valid completed ad result: ${result.state}")
        // Puts the elapsed time at 97.5% of the completed interval, for example 30000 gives 29250,
        // then processes at once as if the time limit had been reached.
        val nearCompletedTimeInterval = (result as BannerAdUnitResult).completedTimeIntervalMillis * 0.975
        stopWatchTimer.setElapsedTime(nearCompletedTimeInterval.toLong())

        // Runs on the caller's thread rather than the sequential executor.
        processAdResultUpdate(true)
    }

    /**
     * Replaces the timer without stopping the current one.
     */
    fun setStopWatchTimer(stopWatchTimer: StopWatchTimer) {
        this.stopWatchTimer = stopWatchTimer
    }

    companion object {
        private const val BANNER_STOPWATCH_TIMER_NAME = "navidad-b-timer"
        private val DEFAULT_RELOAD_TIME_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(3)
    }
}
