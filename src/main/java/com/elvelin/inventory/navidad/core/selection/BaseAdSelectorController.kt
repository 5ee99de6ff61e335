/*
 * Runs ad selection for one ad unit. It fetches the inventory config, then either hands the whole
 * selection to a yield optimizer when the unit's config has one, or runs the configured ad
 * selectors one after another, each with its adapters, stop conditions and optional processors
 * under its own timeout. Every run builds a SelectorControllerContext that carries a persisted
 * selection id and the latest custom parameters. Results come back through onComplete, onFailure
 * or onTimeout, which report loaded or failed to waiting requests and then end the selection. App
 * start and stop events decide whether a deferred or interrupted selection is restarted with the
 * last activity and callback, and ad display events are passed on to the active yield optimizer.
 */
package com.elvelin.inventory.navidad.core.selection

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import com.elvelin.felis.base.logger.client
import com.elvelin.felis.base.logger.`internal`
import com.elvelin.felis.core.util.getLongSafe
import com.elvelin.inventory.api.O7AdsLoadCallback
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.ConfigCode
import com.elvelin.inventory.api.errors.SelectionCode
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.api.errors.SiriusResult
import com.elvelin.inventory.api.errors.valueOrNull
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.ads.util.toSelectionStartFailReason
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterRegistry
import com.elvelin.inventory.navidad.core.adapters.Debuggable
import com.elvelin.inventory.navidad.core.common.AdSelectorResults
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.common.RuntimeConfig
import com.elvelin.inventory.navidad.core.common.TaskExecutorCallback
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.common.TaskExecutorServiceContext
import com.elvelin.inventory.navidad.core.common.running.ComponentRunningController
import com.elvelin.inventory.navidad.core.events.types.modularAdTypes
import com.elvelin.inventory.navidad.core.selection.conditions.StopCondition
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.selection.processors.AdSelectorProcessor
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.inventory.navidad.core.yieldoptimizer.YieldOptimizer
import com.elvelin.inventory.navidad.core.yieldoptimizer.YieldOptimizerFactory
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import com.elvelin.inventory.navidad.o7.config.AdUnit
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import com.elvelin.inventory.navidad.o7.services.BugsnagReporting
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.util.Random
import kotlin.math.pow
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import timber.log.Timber

/**
 * @param adAdapterRegistry AdAdapterRegistry.
 * @param adSelectorRegistry AdSelectorRegistry.
 * @param adUnit AdUnit (Determines Ad selection flow).
 */
open class BaseAdSelectorController(
    protected val adAdapterRegistry: AdAdapterRegistry,
    protected val adSelectorRegistry: AdSelectorRegistry,
    protected val adStorageController: AdStorageController,
    protected val taskExecutorService: TaskExecutorService,
    val appServices: AppServices,
    protected val componentRunningController: ComponentRunningController,
    private val appLifecycleProvider: AppLifecycleProvider,
    val adUnit: AdUnits,
    protected val yieldOptimizerFactory: YieldOptimizerFactory
) : AdSelectorController, TaskExecutorCallback<AdSelectorResults> {

    /**
     * The three key constants name the entries of the TaskExecutorServiceContext map built in
     * startSelection and read back in onComplete and triggerLoadFail. BASE and the two powers give
     * the 10^8 and 10^7 bounds used in createSelectionId.
     */
    companion object {
        /**
         * Map key for the SelectorControllerContext itself. onComplete and triggerLoadFail read it
         * back to dispatch results and end the selection.
         */
        private const val SELECTION_CONTEXT_ID_KEY = "controllerContext"
        /**
         * Map key for the selector id. Only the sequential selector path sets it, so telemetry in
         * triggerLoadFail is emitted only for that path.
         */
        private const val SELECTOR_ID_KEY = "selectorId"
        const val SELECTION_ID_KEY = "selectionId"
        const val BASE = 10.0
        const val POWER_OF_SEVEN = 7.0
        const val POWER_OF_EIGHT = 8.0
        /**
         * Name of the private SharedPreferences file that holds the last selection-id counter. All
         * ad units share it because the stored key does not include the unit.
         */
        const val SELECTION_SHARED_PREFERENCE = "O7SelectionIdBase"
    }

    /**
     * Set when a selection must run once the app is started again, either because it was requested
     * in the background or because a modular selection was cut off by onAppStop. It is cleared
     * only in startSelectionInternally, and while it is set, onComplete holds back the INTERRUPTED
     * failure.
     */
    private var startSelectionAfterResume: Boolean = false
    /**
     * Weak, so the controller does not keep the activity alive. startSelectionInternally skips the
     * restart when the activity has already been collected.
     */
    protected var activityWeakReference: WeakReference<Activity>? = null
    /**
     * Last callback passed to startSelection. It is reused for restarts and told about failures in
     * triggerLoadFail.
     */
    protected var o7AdsLoadCallback: O7AdsLoadCallback? = null
    /**
     * Assigned only on the yield optimizer path of startSelection and replaced on each such run.
     * While it is null, the ad event forwarders below do nothing, and onAdShowFailed reports
     * false.
     */
    private var currentYieldOptimizer: YieldOptimizer? = null

    /**
     * Counts selector runs across the controller's lifetime. It is incremented inside each timed
     * selector block and attached as crash-report metadata for the ad type.
     */
    private var numOfSelections = 0

    /**
     * Passed unchanged to the selector and adapter registries and to the yield optimizer.
     * Subclasses may replace it.
     */
    protected var publisherAdConfig: PublisherAdConfig = PublisherAdConfig.Base(adUnit)

    /**
     * Volatile because setCustomParameters may write it on one thread while startSelection reads
     * it on another. Only the value present when the context is built is used for that selection.
     */
    @Volatile
    private var customParametersSnapshot: Map<String, Any>? = null

    /**
     * The collection runs in the task executor's scope for as long as that scope lives. Only
     * ON_START and ON_STOP matter here, and they drive the deferred-restart flag.
     */
    init {
        // Listen for app lifecycle events to trigger selection when the app is foregrounded
        taskExecutorService.scope.launch {
            appLifecycleProvider.events.collect { event ->
                when (event) {
                    Lifecycle.Event.ON_START -> onAppStart()
                    Lifecycle.Event.ON_STOP -> onAppStop()
                    else -> Unit
                }
            }
        }
    }

    /**
     * Called when the ad fails to display. Forwards to [YieldOptimizer.notifyAdClosed]
     * with the failure callback, or reports `false` if no yield optimizer is active.
     */
    override fun onAdShowFailed(adProviderId: String, onProcessed: (Boolean) -> Unit) {
        // With no active yield optimizer the callback gets false at once, so the caller is never
        // left waiting for an answer.
        val yo = currentYieldOptimizer ?: run { onProcessed(false); return }
        yo.notifyAdClosed(adProviderId, onProcessed)
    }

    /**
     * Called when the user closes/skips an ad: forwards to [YieldOptimizer.notifyAdClosed].
     */
    override fun onAdDismissed(adProviderId: String) {
        currentYieldOptimizer?.notifyAdClosed(adProviderId)
    }

    /**
     * Called when an ad appears on screen: forwards to [YieldOptimizer.notifyAdClosed].
     */
    override fun onAdDisplayed(adProviderId: String) {
        currentYieldOptimizer?.notifyAdClosed(adProviderId)
    }

    /**
     * Called before showing a fullpage ad: forwards to [YieldOptimizer.notifyShowRequested].
     */
    override fun onFullpageAdShowRequested() {
        currentYieldOptimizer?.notifyShowRequested()
    }

    /**
     * Called when a fullpage ad is shown: forwards to [YieldOptimizer.notifyAdShown].
     */
    override fun onFullpageAdShown(adProviderId: String) {
        currentYieldOptimizer?.notifyAdShown(adProviderId)
    }

    /**
     * Called on ad revenue callbacks, forwarded to [YieldOptimizer.notifyAdRevenue].
     */
    override fun onAdRevenue(adProviderId: String, revenue: BigDecimal) {
        currentYieldOptimizer?.notifyAdRevenue(adProviderId, revenue)
    }

    /**
     * Stores custom parameters that are passed to the next selection context.
     */
    override fun setCustomParameters(customParameters: Map<String, Any>?) {
        // Passing null clears the parameters for later selections. Selections that are already
        // running keep the value they captured.
        customParametersSnapshot = customParameters
    }

    /**
     * Restarts selection with the last known activity and callback, if the app is started.
     */
    protected fun startSelectionInternally() {
        // Called from onAppStart when a restart is pending. It reuses the stored activity and
        // callback rather than taking new ones.
        log("startSelectionInternally() - Entry")
        if (!appLifecycleProvider.isStarted) {
            log("startSelectionInternally() - App in background. - Exit")
            return
        }
        logInternal("startSelectionInternally() - Invoked")
        // The flag is cleared before the activity check, so if the activity is gone no restart
        // happens and the pending request is dropped.
        startSelectionAfterResume = false
        activityWeakReference?.get()?.let { activity ->
            taskExecutorService.scope.launch {
                startSelection(activity, o7AdsLoadCallback)
            }
        }
        log("startSelectionInternally() - Exit")
    }

    private fun reportNonFatalCrashToBugsnagIfEnabled(throwable: Throwable) {
        // Runs asynchronously. The report is sent only when the fetched config exists and has
        // non-fatal crash reporting turned on; a failed config fetch means no report.
        taskExecutorService.scope.launch {
            val config = appServices.configService.getOrFetchConfig().valueOrNull()

            if (config?.nonFatalCrashReportingEnabled == true) {
                logInternal("reportNonFatalCrash() - Invoked")
                BugsnagReporting.reportNonFatalCrash(throwable)
            }
        }
    }

    /**
     * Shared failure path for onFailure and onTimeout. It clears the running flag, emits a
     * finished telemetry event when the context carries both ids, tells waiting requests about the
     * error, ends the selection, and finally calls the stored callback.
     */
    private fun triggerLoadFail(
        taskExecutorServiceContext: TaskExecutorServiceContext?,
        adSelectorResults: AdSelectorResults,
        error: SiriusError
    ) {
        log("triggerLoadFail() - Entry")
        // Cleared first so that a new selection can start even if a later step throws.
        componentRunningController.isRunning = false

        // Resolve the selection context independently of the telemetry ids below.
        val controllerContext = taskExecutorServiceContext?.getMapField(SELECTION_CONTEXT_ID_KEY) as? SelectorControllerContext

        taskExecutorServiceContext?.let { taskContext ->
            val selectionId = taskContext.getMapField(SELECTION_ID_KEY)
            val selectorId = taskContext.getMapField(SELECTOR_ID_KEY)
            // Both ids must be present with the expected types. The yield optimizer context has no
            // selector id, and the config failure path passes no context at all, so neither of
            // them emits this event.
            if (selectionId is Long && selectorId is String) {
                appServices.lifecycleTelemetry.emit(
                    selectorLifecycleEvent(
                        eventName = "int-selector-finished",
                        adUnit = adUnit,
                        selectionId = selectionId,
                        resultReason = adSelectorResults.reason
                    )
                )
            }
        }

        // Feed failure to waiting publisher requests.
        controllerContext?.dispatchAdLoadFailed(taskExecutorService, error)

        // Runs after the failure dispatch so that waiting requests receive the error before the
        // selection is closed.
        controllerContext?.endSelection()

        // Runs even when there was no context. For an early config failure this is the only way
        // the error is reported.
        o7AdsLoadCallback?.onAdLoadFailed(error)

        log("triggerLoadFail() - Exit")
    }

    /**
     * The id is the ad-type prefix (ordinal + 1) * 10^8 plus a counter kept in preferences. For
     * ordinal 2 with a saved counter of 42, the new counter is 43 and the id is 300,000,043.
     */
    fun createSelectionId(activity: Activity): Long {
        val prefs: SharedPreferences = activity.getSharedPreferences(SELECTION_SHARED_PREFERENCE, Context.MODE_PRIVATE)
        // Computed as Int. This does not overflow for realistic ordinal counts because each step
        // is only 10^8.
        val idBase = (adUnit.type.ordinal + 1) * BASE.pow(POWER_OF_EIGHT).toInt()
        val savedValue = prefs.getLongSafe(SELECTION_ID_KEY, 0L)

        // A saved value of 0 counts as unset, so the counter starts at a random value in [0,
        // 10^7). If that random value is itself 0, the next call draws again.
        val input = if (savedValue == 0L) {
            Random().nextInt(BASE.pow(POWER_OF_SEVEN).toInt()).toLong()
        } else {
            savedValue + 1
        }

        // Persisted before returning, so the next call continues from this value even after the
        // process restarts.
        prefs.edit {
            putLong(SELECTION_ID_KEY, input)
        }
        // Different ad types land in separate 10^8 ranges as long as the counter stays below 10^8.
        val selectionId = idBase + input
        log("createSelectionId() - selectionId: $selectionId")
        return selectionId
    }

    @Deprecated(
        message = "Legacy unit test support. Remove usage wherever  possible.",
        replaceWith = ReplaceWith("startSelection()")
    )
    @Throws(InterruptedException::class)
    override fun startSelectionBlocking(
        activity: Activity,
        o7AdsLoadCallback: O7AdsLoadCallback?
    ) = logInternal("startSelectionBlocking").also { runBlocking { startSelection(activity, o7AdsLoadCallback) } }

    /**
     * Finds this unit's legacy config with a case-insensitive id match. A fetch failure keeps its
     * original error, an exception while reading the config becomes PARSE_FAILED, and a missing
     * unit becomes MISSING_AD_UNIT.
     */
    private suspend fun getConfig(): SiriusResult<NavidAdConfig.AdUnitConfig> {
        logInternal("getConfig")
        return when (val result = appServices.configService.getOrFetchConfig()) {
            is SiriusResult.Success -> {
                val adUnitConfig = try {
                    result.value.legacyConfig.adUnits.firstOrNull { it.id.equals(adUnit.id, true) }
                } catch (e: Exception) {
                    // A non-local return from getConfig, so the when expression never produces a
                    // value in this case.
                    return SiriusResult.Failure(SiriusError(ConfigCode.PARSE_FAILED, throwable = e))
                }
                if (adUnitConfig == null) {
                    SiriusResult.Failure(SiriusError(SelectionCode.MISSING_AD_UNIT))
                } else {
                    SiriusResult.Success(adUnitConfig)
                }
            }
            is SiriusResult.Failure -> SiriusResult.Failure(result.error)
        }
    }

    /**
     * Test mode is switched on only for adapters that implement Debuggable and whose ad network
     * name is in the active test-mode set. Other adapters are left unchanged.
     */
    private fun setTestModeIfNeeded(adAdapters: List<AdAdapter>, activity: Activity) {
        logInternalW("setTestModeIfNeeded(${RuntimeConfig.isAnyAdapterTestModeActive})")
        if (RuntimeConfig.isAnyAdapterTestModeActive) {
            adAdapters.forEach {
                if (it is Debuggable && RuntimeConfig.activeAdapterTestModes.contains(it.creationContext.common.adNetworkName)) {
                    it.setTestMode(activity)
                }
            }
        }
    }

    /**
     * Developer-facing diagnostics, routed to the client log tag.
     */
    private fun log(log: String) = Timber.client("core").d("[BaseAdSelectorController] $adUnit $log")

    /**
     * Internal diagnostics, routed to the internal log tag.
     */
    private fun logInternal(log: String) = Timber.`internal`("core").d("[BaseAdSelectorController] $adUnit $log")

    /**
     * Verbose internal diagnostics.
     */
    private fun logInternalV(log: String) = Timber.`internal`("core").v("[BaseAdSelectorController] $adUnit $log")

    /**
     * Warning-level internal diagnostics.
     */
    private fun logInternalW(log: String) = Timber.`internal`("core").w("[BaseAdSelectorController] $adUnit $log")

    /**
     * Hook for subclasses. Auto-load is true exactly when the yield optimizer config is missing,
     * and the hook runs before the running check, so it fires even when this call exits early.
     */
    protected open fun onAutoLoadResolved(autoLoad: Boolean) = Unit

    /**
     * The order is: config lookup, auto-load hook, running check, context creation with a new
     * persisted id, MREC state update, legacy config check, then either the yield optimizer path,
     * the stored-ad shortcut, or the sequential selectors.
     */
    override suspend fun startSelection(activity: Activity, o7AdsLoadCallback: O7AdsLoadCallback?) {
        log("startSelection() - Entry")

        // A config fetch failure only yields null here. The same failure is reported later through
        // getConfig.
        val inventoryConfig: InventoryConfig? = appServices.configService.getOrFetchConfig().valueOrNull()
        val adUnitConfig: AdUnit? = inventoryConfig?.adUnitConfigBy(adUnit)
        val yoConfig: YieldOptimizerConfig? = adUnitConfig?.yieldOptimizerConfig
        val isYOConfigAvailable = adUnitConfig != null && yoConfig != null

        onAutoLoadResolved(autoLoad = !isYOConfigAvailable)

        // Only the sequential path claims the running flag atomically. The yield optimizer path
        // skips this check, so it can start while another run is in progress.
        if (!isYOConfigAvailable && componentRunningController.getAndSetRunning(true)) {
            log("startSelection() - Exit(Another selection is already in progress)")
            return
        }

        this.o7AdsLoadCallback = o7AdsLoadCallback
        setActivity(activity)
        // createSelectionId runs here, before any exit below, so every call past the running check
        // advances the stored counter.
        val selectionControllerContext = SelectorControllerContext(
            adStorageController = adStorageController,
            adUnit = adUnit,
            callback = o7AdsLoadCallback,
            selectionId = createSelectionId(activity),
            customParameters = customParametersSnapshot
        )

        // For MREC, mark a stored result that was already displayed as completed
        if (adUnit.type == AdTypes.MREC) {
            // retrieveAdResult is called with null. Only a result in DISPLAYED becomes COMPLETED;
            // other states and a missing result are left alone.
            adStorageController.retrieveAdResult(null)?.let { storedAdResult ->
                if (storedAdResult.state == AdUnitResultStates.DISPLAYED) {
                    storedAdResult
                } else {
                    null
                }
            }?.let { storedAdResult ->
                storedAdResult.state = AdUnitResultStates.COMPLETED
            }
        }

        val navidAdUnitConfig: NavidAdConfig.AdUnitConfig = when (val result = getConfig()) {
            is SiriusResult.Failure -> {
                val error = result.error
                appServices.lifecycleTelemetry.emit(
                    selectorLifecycleEvent(
                        eventName = "int-selection-start-failed",
                        adUnit = adUnit,
                        selectionId = selectionControllerContext.selectionId,
                        failReason = error.toSelectionStartFailReason()
                    )
                )
                // No task context is passed, so triggerLoadFail emits no finished event and
                // dispatches nothing through a selection context. Only the stored callback learns
                // about the error.
                onFailure(null, null, error)
                Timber.w("$adUnit SelectorController startSelection() - ConfigError: ${error.code.id} - Exit")
                return
            }
            is SiriusResult.Success -> result.value
        }

        // Yield Optimizer path: ad unit config and its yield optimizer config are present
        if (adUnitConfig != null && yoConfig != null) {
            log("startSelection() - delegating to YieldOptimizer")
            // The factory keeps one optimizer per ad unit, so every run reuses it (and its running
            // cacher); it is the target for ad events.
            val yo = yieldOptimizerFactory.createInstance(adUnitConfig)
            currentYieldOptimizer = yo
            // This context has no selector id. onComplete therefore still finds the selection
            // context, but triggerLoadFail would skip telemetry for it.
            val taskContext = TaskExecutorServiceContext(
                mapOf(
                    SELECTION_ID_KEY to selectionControllerContext.selectionId,
                    SELECTION_CONTEXT_ID_KEY to selectionControllerContext
                )
            )
            // The optimizer's result is handled by the same onComplete as sequential selectors, so
            // loaded or failed dispatch and endSelection behave the same on both paths.
            yo.startSelection(
                activity,
                adUnitConfig,
                yoConfig,
                navidAdUnitConfig,
                publisherAdConfig,
                adStorageController,
                appServices,
                selectionControllerContext
            ).let { selectorResult ->
                onComplete(selectorResult, taskContext)
            }
            return
        }

        // Sequential path: use stored ad if available, or run standard selection flow
        if (adStorageController.storageSize > 0) {
            log("startSelection() - Exit(storageSize: ${adStorageController.storageSize})")
            withContext(Dispatchers.Main) {
                selectionControllerContext.dispatchAdLoaded(taskExecutorService)
            }
            componentRunningController.isRunning = false
            return
        }

        appServices.lifecycleTelemetry.emit(
            selectorLifecycleEvent(
                eventName = "int-selection-started",
                adUnit = adUnit,
                selectionId = selectionControllerContext.selectionId
            )
        )

        // An empty selector list clears the running flag and returns without dispatching a result.
        adSelectorRegistry.getAdSelectors(
            navidAdUnitConfig,
            publisherAdConfig,
            taskExecutorService
        ).let { adSelectors ->
            if (adSelectors.isEmpty()) {
                componentRunningController.isRunning = false
                log("startSelection() - No Ad selectors available. - Exit")
                return
            }
            adSelectors.forEach { adSelector ->
                log("startSelection() - ${adSelector.adSelectorType.name} (${adSelector.adSelectorType.systemName})")
                // Each selector gets its own adapter list from the registry for its selector type.
                adAdapterRegistry.getAdAdapters(
                    navidAdUnitConfig,
                    publisherAdConfig,
                    adSelector.adSelectorType,
                    taskExecutorService
                ).let { adAdapters ->

                    setTestModeIfNeeded(adAdapters, activity)

                    // Returning from here leaves startSelection entirely. Later selectors are not
                    // run and the final exit log is skipped.
                    val adSelectorConfig = navidAdUnitConfig.adSelectorConfigs[adSelector.adSelectorType.systemName]
                        ?: run {
                            log("startSelection() - AdSelectorConfig is null. - Exit")
                            componentRunningController.isRunning = false
                            selectionControllerContext.dispatchAdLoadFailed(taskExecutorService, SiriusError(SelectionCode.INVALID_CONFIG))
                            selectionControllerContext.endSelection()
                            return
                        }

                    adSelectorRegistry.getStopConditions(adSelectorConfig).let { stopConditions: List<StopCondition> ->
                        // Processors are only resolved for selector types that split them out
                        val adSelectorProcessors: List<AdSelectorProcessor>? =
                            if (adSelector.adSelectorType.isSplitProcessors) {
                                // Only selector types with isSplitProcessors receive processors.
                                // Others get null and have to work without them.
                                adSelectorRegistry.getSelectorProcessors(
                                    adSelectorConfig,
                                    adUnit,
                                    adAdapters,
                                    taskExecutorService
                                )
                            } else {
                                null
                            }
                        // A fresh context for each selector, carrying the shared selection context
                        // plus this selector's id, so failures are reported under the right
                        // selector.
                        TaskExecutorServiceContext(
                            mapOf(
                                SELECTION_ID_KEY to selectionControllerContext.selectionId,
                                SELECTOR_ID_KEY to adSelector.adSelectorId,
                                SELECTION_CONTEXT_ID_KEY to selectionControllerContext
                            )
                        ).let { taskExecutorServiceContext ->
                            try {
                                // The timeout covers the whole selector run, which blocks a
                                // background thread that the timeout interrupts. If it elapses,
                                // withTimeout throws TimeoutCancellationException, which the
                                // catch below sends to onTimeout.
                                withTimeout(adSelector.selectorTimeoutMillis.toDuration(DurationUnit.MILLISECONDS)) {
                                    numOfSelections++
                                    BugsnagReporting.addMetadataByAdType(
                                        "numberOfSelectionsFor",
                                        numOfSelections,
                                        adUnit.type
                                    )
                                    // Runs inside the timed block, just before the selector
                                    // starts.
                                    SelectionMetaData.checkCurrentMediation(adAdapters, adUnit)
                                    runInterruptible(Dispatchers.IO) { adSelector.startSelection(
                                        activity,
                                        navidAdUnitConfig,
                                        adAdapters,
                                        stopConditions,
                                        adSelectorProcessors,
                                        adStorageController,
                                        appServices,
                                        selectionControllerContext
                                    ) }.let { selectorResult ->
                                        onComplete(selectorResult, taskExecutorServiceContext)
                                    }
                                }
                            } catch (throwable: Throwable) {
                                // The catch takes every Throwable. Timeouts go to onTimeout, and
                                // anything else becomes an UNKNOWN error that carries the
                                // throwable as its cause.
                                when (throwable) {
                                    is TimeoutCancellationException -> {
                                        onTimeout(taskExecutorServiceContext)
                                    }

                                    else -> {
                                        onFailure(
                                            throwable,
                                            taskExecutorServiceContext,
                                            SiriusError(
                                                code = SelectionCode.UNKNOWN,
                                                throwable = throwable
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        log("startSelection() - Exit")
    }

    /**
     * In the background, nothing starts; the flag is set so that the next ON_START runs the
     * selection through startSelectionInternally.
     */
    override suspend fun startSelectionWhenAppInStartedState(
        activity: Activity,
        o7AdsLoadCallback: O7AdsLoadCallback?
    ) {
        log("startSelectionWhenAppInStartedState()")
        if (appLifecycleProvider.isStarted) startSelection(activity, o7AdsLoadCallback) else {
            this.o7AdsLoadCallback = o7AdsLoadCallback
            setActivity(activity)
            startSelectionAfterResume = true
        }
    }

    override fun setActivity(activity: Activity) {
        activityWeakReference = WeakReference(activity)
    }

    /**
     * The context must carry a SelectorControllerContext under the controller-context key. If the
     * context is null or that entry is missing, the cast throws.
     */
    override fun onComplete(result: AdSelectorResults?, context: TaskExecutorServiceContext?) {
        val isAppStarted = appLifecycleProvider.isStarted
        log("onComplete(result: $result, isAppStarted: $isAppStarted) - Enter")
        // Cleared before dispatching, so callbacks triggered by the dispatch can start a new
        // selection.
        componentRunningController.isRunning = false

        val selectionControllerContext = context?.getMapField(
            SELECTION_CONTEXT_ID_KEY
        ) as SelectorControllerContext

        when (result) {
            AdSelectorResults.FINISHED_FILL -> {
                selectionControllerContext.dispatchAdLoaded(taskExecutorService)
            }
            AdSelectorResults.FINISHED_INTERRUPTED -> {
                Timber.w("$adUnit SelectorController onComplete() - Finished by outside interruption (app background etc).")
                // A pending restart on app start will retry the selection, so no failure is reported then.
                if (!startSelectionAfterResume) {
                    selectionControllerContext.dispatchAdLoadFailed(taskExecutorService, SiriusError(SelectionCode.INTERRUPTED))
                }
            }
            else -> {
                // Every result other than fill and interruption becomes a failure code. For
                // example, FINISHED_NO_FILL becomes NO_FILL, and any result without its own
                // mapping, including null, becomes UNKNOWN.
                val errorCode = when (result) {
                    AdSelectorResults.FINISHED_NO_FILL -> SelectionCode.NO_FILL
                    AdSelectorResults.FINISHED_TIMEOUT -> SelectionCode.TIMEOUT
                    AdSelectorResults.NO_ADAPTERS -> SelectionCode.MISSING_ADAPTERS
                    AdSelectorResults.INVALID_CONFIG -> SelectionCode.INVALID_CONFIG
                    else -> SelectionCode.UNKNOWN
                }
                selectionControllerContext.dispatchAdLoadFailed(taskExecutorService, SiriusError(errorCode))
            }
        }

        // Runs for every result, including an interruption whose failure was held back for a
        // pending restart.
        selectionControllerContext.endSelection()
        log("onComplete() - Exit")
    }

    override fun onFailure(throwable: Throwable?, context: TaskExecutorServiceContext?, error: SiriusError?) {
        log("onFailure(${throwable?.message})")
        Timber.d(throwable)

        // A missing error becomes UNKNOWN with the throwable as its cause, so waiting requests
        // always receive some error.
        val finalError = error ?: SiriusError(SelectionCode.UNKNOWN, throwable = throwable)
        triggerLoadFail(
            context,
            AdSelectorResults.FINISHED_FAIL,
            finalError
        )
        // Crash reporting follows the failure handling and runs asynchronously, so it does not
        // delay the failure callbacks.
        if (throwable != null) {
            reportNonFatalCrashToBugsnagIfEnabled(throwable)
        }
    }

    override fun onTimeout(context: TaskExecutorServiceContext?) {
        log("onTimeout()")

        // Reported as TIMEOUT through the same path as other failures, with no throwable and so no
        // crash report.
        triggerLoadFail(context, AdSelectorResults.FINISHED_TIMEOUT, SiriusError(SelectionCode.TIMEOUT))
    }

    /**
     * Runs on ON_START from the lifecycle collector. Without a pending flag, a return to the
     * foreground starts nothing.
     */
    fun onAppStart() {
        log("onAppStart()")
        if (startSelectionAfterResume) {
            startSelectionInternally()
        }
    }

    /**
     * Runs on ON_STOP. Non-modular ad types and idle controllers do not set the flag, so they are
     * not restarted on the next start.
     */
    fun onAppStop() {
        log("onAppStop()")
        // A running selection of a modular ad type is restarted when the app starts again.
        if (componentRunningController.isRunning && adUnit.type in modularAdTypes) {
            startSelectionAfterResume = true
        }
    }

    /**
     * Waits for the ad unit's configured retry interval and then runs a full startSelection.
     * Without an interval, which includes a failed config fetch, it reports the given error once
     * to the callback and gives up.
     */
    suspend fun restartSelectionAfterDelay(
        adUnits: AdUnits,
        activity: Activity,
        o7AdsLoadCallback: O7AdsLoadCallback?,
        error: SiriusError
    ) {
        log("restartSelectionAfterDelay() - Entry")
        // Get the delay, if valid and restart, else just return.
        val inventoryConfig = appServices.configService.getOrFetchConfig().valueOrNull()
        val retryLoadInterval = inventoryConfig?.adUnitConfigBy(adUnit)?.retryLoadInterval
        log("restartSelectionAfterDelay() - delay: $retryLoadInterval")
        if (retryLoadInterval == null) {
            o7AdsLoadCallback?.onAdLoadFailed(error)
            log("restartSelectionAfterDelay() - Exit")
            return
        } else {
            // The interval is passed to delay as milliseconds. Cancelling the calling coroutine
            // during the wait also cancels the restart.
            delay(retryLoadInterval)
            startSelection(activity, o7AdsLoadCallback)
        }
        log("restartSelectionAfterDelay() - Exit")
    }
}
