package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.sirius.api.AdInfo
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallResult
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallType
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryContext
import com.elvelin.inventory.navidad.core.pricediscovery.rawToEcpm
import com.elvelin.inventory.navidad.core.pricediscovery.toLogString
import com.elvelin.inventory.navidad.core.yieldoptimizer.Fuzzer
import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import com.elvelin.inventory.navidad.core.yieldoptimizer.toLogString
import com.elvelin.inventory.navidad.core.yieldoptimizer.toPreciseLogString
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever.AdCacheRetriever
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever.SimpleRetriever
import java.math.BigDecimal
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Per-ad-unit coordinator that keeps a cache of pre-loaded ads.
 *
 * All mutable state is accessed only from the coroutine that drains
 * [channel]. The public API ([load], [deactivateAdCall],
 * [markShowRequested], [markAdShown], [markAdRevenue], [reconfigure],
 * [shutdown]) only sends messages via [channel.trySend] — this is
 * thread-safe and non-blocking.
 *
 * ## Lifecycle
 *
 * [scope] is a child of the parent scope — cancelling the parent scope
 * cancels this AdCacher automatically.
 *
 * ## Timeout grace period
 *
 * Each enqueued ad call (re)starts a grace timer when a grace is
 * configured. While the timer is active no new ad calls start; when it
 * expires, loading resumes.
 */
internal class AdCacher {
  private var configuration: CacherConfiguration
  private var priceDiscovery: PriceDiscovery
  private val adLoader: AdLoader
  private val appLifecycleProvider: AppLifecycleProvider
  private var adapterFactories: Map<String, () -> AdAdapter>
  private val retriever: AdCacheRetriever
  private val cachedAdObserver: CachedAdObserver
  private val purgedAdObserver: PurgedAdObserver
  private val now: () -> Long
  private val adUnit: AdUnits?
  internal val id: String
  private val logId: String
  private val isFullpageAdUnit: Boolean
  private val scope: CoroutineScope
  internal val channel: Channel<CacherMessage>
  private var lifecycleJob: Job? = null

  // Mutable — accessed ONLY from scope's coroutine context
  private val store: AdCacheStore
  private val callbackHandler: CallbackHandler
  private var state: CacherState
  private val adCallTimeoutJobs: MutableMap<String, Job>
  private val expiryTimerJobs: MutableMap<String, Job>
  private var noFillStreakSmall: Int
  private var noFillStreakGeneric: Int
  private var lastFloorPrice: BigDecimal
  private var publisherFloorPrice: BigDecimal?
  private var lastLoadError: A11AdLoadError?
  private var isForeground: Boolean
  private var graceTimerJob: Job?
  private var shuttingDown: Boolean

  /**
   * Timeout grace-period state: tracks ad show intervals via EMA (persisted
   * through [TimeoutGraceEma.Store]) and supplies the grace base. See
   * [TimeoutGraceEma] for the EMA algorithm and [startGraceTimer] for how
   * grace is computed and applied.
   */
  private val timeoutGraceEma: TimeoutGraceEma

  constructor(
    configuration: CacherConfiguration,
    priceDiscovery: PriceDiscovery,
    adLoader: AdLoader,
    appLifecycleProvider: AppLifecycleProvider,
    adapterFactories: Map<String, () -> AdAdapter>,
    retriever: AdCacheRetriever = SimpleRetriever(),
    cachedAdObserver: CachedAdObserver = CachedAdObserver { _, _, _ -> },
    purgedAdObserver: PurgedAdObserver = PurgedAdObserver { _, _ -> },
    now: () -> Long = { SystemClock.elapsedRealtime() },
    parentScope: CoroutineScope,
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    adUnit: AdUnits? = null,
    timeoutGraceEmaStore: TimeoutGraceEma.Store? = null,
  ) {
    this.configuration = configuration
    this.priceDiscovery = priceDiscovery
    this.adLoader = adLoader
    this.appLifecycleProvider = appLifecycleProvider
    this.adapterFactories = adapterFactories
    this.retriever = retriever
    this.cachedAdObserver = cachedAdObserver
    this.purgedAdObserver = purgedAdObserver
    this.now = now
    this.adUnit = adUnit
    id = UUID.randomUUID().toString().take(8)
    logId = if (adUnit != null) "id=$id, adUnit=$adUnit" else "id=$id"
    isFullpageAdUnit = adUnit?.type?.isAnyOf(
      AdTypes.INTERSTITIAL, AdTypes.REWARDED, AdTypes.SPLASH, AdTypes.HOT_SPLASH,
    ) == true
    // The SupervisorJob is parented to the parent scope's Job, so cancelling the parent cancels
    // every coroutine here. A failing child does not cancel its siblings or the drain loop.
    scope = CoroutineScope(
      parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]),
    )
    // Unlimited capacity means trySend never fails for lack of space. It fails, silently, only
    // after the channel is closed by shutdown.
    channel = Channel(Channel.UNLIMITED)
    store = AdCacheStore(configuration.adCalls)

    callbackHandler = CallbackHandler(scope, mainDispatcher, channel, logId)

    state = CacherState.Initialized
    adCallTimeoutJobs = mutableMapOf()
    expiryTimerJobs = mutableMapOf()
    graceTimerJob = null
    publisherFloorPrice = null
    noFillStreakSmall = 0
    noFillStreakGeneric = 0
    lastFloorPrice = BigDecimal.ZERO
    lastLoadError = null
    shuttingDown = false
    // Seeds the foreground flag. Later changes arrive only as ForegroundChanged messages.
    isForeground = appLifecycleProvider.isStarted

    timeoutGraceEma = TimeoutGraceEma(now, timeoutGraceEmaStore)

    logInternal(
      "init: $logId"
        + ", adCalls=${configuration.adCalls.size}, capacity=${configuration.adCacheCapacity}"
        + ", maxConcurrent=${configuration.maxConcurrentAdCalls}"
        + ", timeoutGrace=${configuration.timeoutGrace.toLogString()}"
        + ", timeoutGraceSigma=${configuration.timeoutGraceSigma}"
        + ", timeoutGraceEmaFactor=${configuration.timeoutGraceEmaFactor}"
        + ", timeoutGraceEmaAlpha=${configuration.timeoutGraceEmaAlpha}"
        + ", timeoutGraceEmaMax=${configuration.timeoutGraceEmaMax.toLogString()}"
        + ", notificationTimeout=${configuration.notificationTimeout.toLogString()}"
        + ", noFill=${configuration.noFill}"
        + ", updateOn=${configuration.updateOn}",
    )

    // Drain loop: messages are processed one at a time.
    scope.launch {
      // Ends once the channel is closed and its buffered messages are drained. Messages queued
      // before Shutdown are still handled, which is why the handlers check shuttingDown.
      for (msg in channel) {
        handle(msg)
      }
    }

    // Collect app lifecycle events on the actor dispatcher so foreground/
    // background changes are serialized with all other state mutations.
    lifecycleJob = scope.launch {
      // Only start and stop are forwarded. All other lifecycle events are ignored.
      appLifecycleProvider.events.collect { event ->
        when (event) {
          Lifecycle.Event.ON_START -> channel.trySend(CacherMessage.ForegroundChanged(true))
          Lifecycle.Event.ON_STOP -> channel.trySend(CacherMessage.ForegroundChanged(false))
          else -> Unit
        }
      }
    }
  }

  fun load(floorPrice: BigDecimal?, callback: AdLoadCallback) {
    logInternal("load: $logId, floorPrice=${floorPrice.toLogString()}, callbackTimeout=${configuration.notificationTimeout.toLogString()}")
    channel.trySend(CacherMessage.Load(floorPrice, callback))
  }

  fun deactivateAdCall(adCallId: String, onProcessed: (Boolean) -> Unit = {}) {
    logInternal("deactivateAdCall: $logId, adCallID=$adCallId")
    channel.trySend(CacherMessage.Deactivate(adCallId, onProcessed))
  }

  fun markShowRequested() {
    logInternal("markShowRequested: $logId")
    channel.trySend(CacherMessage.ShowRequested)
  }

  fun markAdShown(adCallId: String) {
    logInternal("markAdShown: $logId, adCallID=$adCallId")
    channel.trySend(CacherMessage.MarkShown(adCallId))
  }

  fun markAdRevenue(adCallId: String, revenue: BigDecimal) {
    logInternal("markAdRevenue: $logId, adCallID=$adCallId, revenue=${revenue.toLogString()}")
    channel.trySend(CacherMessage.MarkRevenue(adCallId, revenue))
  }

  fun shutdown() {
    logInternal("shutdown: $logId")
    channel.trySend(CacherMessage.Shutdown)
  }

  /**
   * Replaces the configuration, price discovery and adapter factories.
   *
   * The new [configuration], [priceDiscovery], and [adapterFactories] are
   * sent as a message through [channel] and processed serially on the
   * actor dispatcher. Observers and now are unchanged.
   */
  fun reconfigure(
    configuration: CacherConfiguration,
    priceDiscovery: PriceDiscovery,
    adapterFactories: Map<String, () -> AdAdapter>,
  ) {
    logInternal("reconfigure: $logId")
    channel.trySend(CacherMessage.Reconfigure(configuration, priceDiscovery, adapterFactories))
  }

  // ---- Message dispatch ----

  private fun handle(msg: CacherMessage) {
    when (msg) {
      is CacherMessage.Load -> handleLoad(msg)
      is CacherMessage.Deactivate -> handleDeactivate(msg)
      is CacherMessage.ShowRequested -> recordShowInterval()
      is CacherMessage.MarkShown -> handleMarkShown(msg)
      is CacherMessage.CachedAdConsumed -> handleCachedAdConsumed(msg)
      is CacherMessage.MarkRevenue -> handleMarkRevenue(msg)
      is CacherMessage.LoadResult -> handleLoadResult(msg)
      is CacherMessage.Reconfigure -> handleReconfigure(msg)
      is CacherMessage.ForegroundChanged -> handleForegroundChanged(msg)
      is CacherMessage.ExpiryCheck -> handleExpiryCheck()
      is CacherMessage.GraceExpired -> handleGraceExpired()
      is CacherMessage.NotificationTimeoutExpired -> handleNotificationTimeout()
      is CacherMessage.Shutdown -> handleShutdown()
    }
  }

  // ---- Load ----

  private fun handleLoad(msg: CacherMessage.Load) {
    // Purge expired entries before anything else — a stale ad must never
    // be dispatched to the caller.
    purgeExpired()
    // A null floor becomes zero for price discovery, while publisherFloorPrice keeps the null so
    // the loader can tell "no floor" apart from a zero floor.
    val floorPrice = msg.floorPrice ?: BigDecimal.ZERO
    lastFloorPrice = floorPrice
    // Preserve nullable floor (null = no publisher floor). Used in enqueueAdCall.
    // The non-null lastFloorPrice drives PD pricing.
    publisherFloorPrice = msg.floorPrice
    // Reset no-fill streaks for the new load.
    noFillStreakSmall = 0
    noFillStreakGeneric = 0
    lastLoadError = null
    // Registered before a cached ad is picked, so dispatchCachedAd below delivers into this
    // callback.
    callbackHandler.start(msg.callback, configuration.notificationTimeout)

    // 1. Serve a cached ad to the callback if one is available.
    val cached = retriever.pickAd(store.cachedSnapshot)
    if (cached != null) {
      // Serving from cache does not stop loading. The pool is still refilled below.
      dispatchCachedAd(cached)
    }

    // 2. Cancel grace timer, kick pool
    cancelGraceTimer()
    // Backgrounded is left as is here; startNewLoad sets it again if the app is still in the
    // background.
    if (state == CacherState.Initialized || state == CacherState.Sleeping || state == CacherState.LoadingGrace) {
      state = CacherState.Loading
    }
    logInternal("load will startNewLoad: $logId")
    startNewLoad()
  }

  // ---- Deactivate (explicit ad call removal) ----

  /**
   * Explicitly deactivates a single ad call — releases any pending load and
   * removes any cached ad (both unused and shown).
   */
  private fun handleDeactivate(msg: CacherMessage.Deactivate) {
    // Looks in all three places because the id may be pending, cached unused, or shown. Only a
    // pending call has a timeout to cancel and an adapter to clean up here.
    val pendingCall = store.release(msg.adCallId)
    val cachedUnused = store.cacheRemove(msg.adCallId)
    val shown = store.shownRemove(msg.adCallId)
    cancelExpiryTimer(msg.adCallId)
    if (pendingCall != null) {
      cancelAdCallTimeout(msg.adCallId)
      adLoader.cleanup(pendingCall.adapter)
    }
    if (pendingCall == null && cachedUnused == null && shown == null) {
      // The AdCall was already consumed or released before this message.
      logInternal("deactivateAdCall: $logId, adCallID not found (possibly already consumed)")
    }
    // Push the best remaining cached ad to storage and report whether one exists.
    val replacement = retriever.pickAd(store.cachedSnapshot)
    if (replacement != null) {
      pushCachedAdToStorage(replacement)
    }
    // Reports true exactly when a cached ad is still available after the removal.
    msg.onProcessed(replacement != null)
    logInternal("deactivateAdCall will startNewLoad: $logId")
    // Deactivation freed a slot — wake from sleep and try a new load.
    wakeAndLoad()
  }

  /**
   * Removes all expired cached ads from storage. Returns the number of ads
   * purged. Called before serving cached ads and when an expiry timer fires.
   */
  private fun purgeExpired(): Int {
    val ts = now()
    // Collects the expired ads first and then removes them, so the store is not changed while it
    // is being filtered.
    val expired = store.cachedSnapshot.filter { it.isExpired(ts) }
    expired.forEach { ad ->
      store.cacheRemove(ad.adCall.id)
      cancelExpiryTimer(ad.adCall.id)
      adLoader.cleanup(ad.adapter)
      val ageMs = ts - ad.cachedAtMillis
      logInternal("adCachePurge: $logId, adCallID=${ad.adCall.id}, ageMs=$ageMs, maxAge=${ad.adCall.maxAge.toLogString()}")
      purgedAdObserver.onAdPurged(ad.adapter, ageMs)
    }
    return expired.size
  }

  // ---- Cache removal & revenue reporting ----

  /**
   * Marks a cached ad as shown and stops its expiry timer. No new load
   * starts until the ad is closed. Does not report revenue (that is handled
   * by [CacherMessage.MarkRevenue]).
   */
  private fun handleMarkShown(msg: CacherMessage.MarkShown) {
    val cached = store.markShown(msg.adCallId)
    if (cached == null) {
      // Already consumed (consumer popped it before the message arrived).
      logInternal("markAdShown: $logId, adCallID=${msg.adCallId} not in cache (possibly already consumed), ignoring")
      return
    }
    cancelExpiryTimer(msg.adCallId)
    logInternal("markAdShown: $logId, slot freed, not loading until close")
  }

  /**
   * Reports ad revenue to price discovery when the configured updateOn
   * allows updates on ad revenue.
   */
  private fun handleMarkRevenue(msg: CacherMessage.MarkRevenue) {
    // Gate PD update on the configured updateOn.
    if (!configuration.updateOn.updatesOnAdRevenue) {
      logInternal("markAdRevenue: $logId, adCallID=${msg.adCallId}, " +
        "updateOn=${configuration.updateOn}, skipping PD update")
      return
    }
    // Zero or negative revenue becomes null and is reported as a fill without a price.
    val rawRevenue = msg.revenue.takeIf { it.signum() > 0 }
    val revenueEcpm = rawRevenue?.rawToEcpm()
    // Without a recorded requested price there is nothing to pair the revenue with, so price
    // discovery is not updated.
    val requestedPrice = store.requestedPriceForFilled(msg.adCallId)
    if (requestedPrice == null) {
      // The store has no requested price recorded for this adCallId.
      logInternalE("markAdRevenue: $logId, adCallID=${msg.adCallId} has no recorded requested price, ignoring")
      return
    }
    logInternal("markAdRevenue: $logId, adCallID=${msg.adCallId}, requestedPrice=${requestedPrice.toLogString()}, revenueEcpm=${revenueEcpm.toLogString()}")
    priceDiscovery.update(msg.adCallId, requestedPrice, AdCallResult.Fill(revenueEcpm))
  }

  // ---- Load result ----

  private fun handleLoadResult(msg: CacherMessage.LoadResult) {
    // Drop stale messages — if the adapter instance is no longer in the
    // pending set the call was already cleaned up.
    if (!store.isPendingByIdentity(msg.adapter)) {
      logInternalE("adLoadResult: $logId, adCallID=${msg.adCallId} not pending (by identity), ignoring")
      adLoader.cleanup(msg.adapter)
      return
    }
    // Cancelled for every outcome. When the outcome is Timeout itself, the job has already
    // finished, so the cancel only drops the map entry.
    cancelAdCallTimeout(msg.adCallId)

    when (val outcome = msg.outcome) {
      is CacherMessage.LoadResult.Outcome.Loaded -> {
        // Same rule as for revenue: a missing, zero or negative fill price is treated as unknown.
        val fillPriceEcpm = outcome.fillPrice?.takeIf { it.signum() > 0 }?.rawToEcpm()
        // cacheAd can return null. In that case there is no expiry timer, no price discovery
        // update and no storage push, but the callback is still served and the streaks are reset.
        val cached = store.cacheAd(msg.adCallId, outcome.adInfo, fillPriceEcpm, now())
        logInternal("adLoaded: $logId, adCallID=${msg.adCallId}, fillPriceRaw=${outcome.fillPrice.toLogString()}, fillPriceEcpm=${fillPriceEcpm.toLogString()}, effectivePrice=${cached?.effectivePrice().toLogString()}")
        if (cached != null) {
          startExpiryTimer(cached)
          // Report the fill to price discovery, if configured.
          if (configuration.updateOn.updatesOnLoad) {
            priceDiscovery.update(msg.adCallId, cached.requestedPrice, AdCallResult.Fill(fillPriceEcpm))
          } else {
            logInternal("adLoaded: $logId, adCallID=${msg.adCallId}, updateOn=${configuration.updateOn}, skipping PD update")
          }
          // Populate storage with the best available ad.
          val bestPending = retriever.pickAd(store.cachedSnapshot)
          if (bestPending != null) {
            pushCachedAdToStorage(bestPending)
          }
        }
        noFillStreakSmall = 0
        noFillStreakGeneric = 0
        lastLoadError = null
        // Deliver the loaded ad to the callback handler.
        callbackHandler.dispatchLoaded(outcome.adInfo, msg.adapter)
        logInternal("adLoaded will startNewLoad: $logId")
      }
      is CacherMessage.LoadResult.Outcome.Failed -> {
        handleFailedOutcome(msg, outcome.error, isCacherTimeout = false)
      }
      // Cacher-fired timeout: the wait ran out before the request resolved.
      // Notify the loader so it can cancel its in-flight SDK request.
      CacherMessage.LoadResult.Outcome.Timeout -> {
        handleFailedOutcome(msg, AdLoaderError.Timeout, isCacherTimeout = true)
      }
    }
    // Load finished (success or failure freed a pool slot),
    // so we can wake from sleep and try a new load.
    wakeAndLoad()
  }

  /// Logs, reports, releases state, and adjusts no-fill streaks for a failed
  /// or cacher-timed-out load. Both paths end identically: release the
  /// pending call, optionally notify the loader of the timeout, clean up
  /// the ad, bump the streaks, and record the error.
  ///
  /// - Parameter msg: The originating [CacherMessage.LoadResult].
  /// - Parameter error: The resolved [AdLoaderError] for the outcome —
  ///   the real loader error for [CacherMessage.LoadResult.Outcome.Failed],
  ///   or [AdLoaderError.Timeout] for [CacherMessage.LoadResult.Outcome.Timeout].
  /// - Parameter isCacherTimeout: `true` to fire [AdLoader.notifyLoadTimeout];
  ///   `false` for real loads that failed on their own.
  private fun handleFailedOutcome(
    msg: CacherMessage.LoadResult,
    error: AdLoaderError,
    isCacherTimeout: Boolean,
  ) {
    logInternal("adLoadFailed: $logId, adCallID=${msg.adCallId}, error=$error")
    // Returns null if the call was already released. That skips the no-fill report and makes
    // recordNoFill reset the small streak.
    val pendingCall = store.release(msg.adCallId)
    // Only a real no-fill is reported to price discovery.
    if (pendingCall != null && error is AdLoaderError.NoFill) {
      priceDiscovery.update(msg.adCallId, pendingCall.requestedPrice, AdCallResult.NoFill)
    }
    // Notify the loader so it can cancel an SDK request that survived
    // the Cacher's own timeout. Do this BEFORE cleanup so the loader
    // still has any references it needs to cancel.
    if (isCacherTimeout) {
      adLoader.notifyLoadTimeout(msg.adapter)
    }
    adLoader.cleanup(msg.adapter)
    recordNoFill(pendingCall?.requestedPrice)
    // A cacher timeout is recorded as a Timeout error, which a later exhaustion will report in
    // place of NoFill.
    lastLoadError = error.toA11Error()
    logInternal("adLoadFailed: $logId, noFillStreakSmall=$noFillStreakSmall, noFillStreakGeneric=$noFillStreakGeneric")
    logInternal("adLoadFailed will startNewLoad: $logId")
  }

  /// Increments no-fill streaks and classifies by ε threshold against the
  /// requested price. If `requestedPrice ≤ ε`, the small counter also
  /// increments; otherwise the small counter resets to 0 (price-triggered
  /// miss is not an ε-triggered miss).
  private fun recordNoFill(requestedPrice: BigDecimal?) {
    // Example with epsilon 0.05: a no-fill at 0.03 bumps both streaks. A no-fill at 0.50, or with
    // no requested price because the call was already released, bumps generic and resets small to
    // 0.
    noFillStreakGeneric++
    val epsilon = configuration.noFill.epsilon
    if (requestedPrice != null && requestedPrice <= epsilon) {
      noFillStreakSmall++
    } else {
      noFillStreakSmall = 0
    }
  }

  // ---- Reconfigure ----

  /**
   * Applies new inputs on the actor dispatcher. All subsequent message
   * processing uses the updated configuration, priceDiscovery, and
   * adapterFactories. The [store] pool is updated from the new adCalls.
   */
  private fun handleReconfigure(msg: CacherMessage.Reconfigure) {
    // Reconfiguration after shutdown is ignored, so no load can be started on a torn-down cacher.
    if (shuttingDown) return
    configuration = msg.configuration
    priceDiscovery = msg.priceDiscovery
    adapterFactories = msg.adapterFactories
    store.updatePool(configuration.adCalls)
    logInternal(
      "handleReconfigure: $logId" +
        ", adCalls=${configuration.adCalls.size}, capacity=${configuration.adCacheCapacity}" +
        ", maxConcurrent=${configuration.maxConcurrentAdCalls}" +
        ", timeoutGrace=${configuration.timeoutGrace.toLogString()}" +
        ", timeoutGraceSigma=${configuration.timeoutGraceSigma}" +
        ", timeoutGraceEmaFactor=${configuration.timeoutGraceEmaFactor}" +
        ", timeoutGraceEmaAlpha=${configuration.timeoutGraceEmaAlpha}" +
        ", timeoutGraceEmaMax=${configuration.timeoutGraceEmaMax.toLogString()}" +
        ", notificationTimeout=${configuration.notificationTimeout.toLogString()}" +
        ", noFill=${configuration.noFill}" +
        ", updateOn=${configuration.updateOn}"
    )
    // Config changed — wake from sleep and try loading if we have pool slots.
    wakeAndLoad()
  }

  // ---- App lifecycle ----

  /**
   * Updates the foreground flag on the actor dispatcher so all subsequent
   * message processing sees the new state consistently. Resumes normal
   * operation when the app returns to the foreground.
   */
  private fun handleForegroundChanged(msg: CacherMessage.ForegroundChanged) {
    if (shuttingDown) return
    // Repeated events with the same value are ignored, so a duplicate start does not trigger
    // another purge and load.
    if (isForeground == msg.isForeground) return
    isForeground = msg.isForeground
    logInternal("foregroundChanged: $logId, isForeground=$isForeground")
    if (isForeground) {
      // Expired ads are purged before loading resumes, so the cache is evaluated against the
      // current time.
      purgeExpired()
      // Only Backgrounded is moved to Loading. Other states are settled by startNewLoad.
      if (state == CacherState.Backgrounded) {
        state = CacherState.Loading
      }
      startNewLoad()
    }
  }

  // ---- Grace timer ----

  private fun handleGraceExpired() {
    // A restarted timer that is still running means this message came from an earlier timer.
    if (graceTimerJob?.isActive == true) return
    // Cleared before startNewLoad so that the grace guard there lets the next call through.
    graceTimerJob = null
    if (state == CacherState.LoadingGrace) {
      state = CacherState.Loading
    }
    logInternal("startGraceTimer will startNewLoad: $logId")
    startNewLoad()
  }

  // ---- Callback timeout ----

  private fun handleNotificationTimeout() {
    // Does nothing if the callback was already served or failed before the timeout message was
    // processed.
    if (!callbackHandler.isPending) return
    // Check if any cached ads are available right now.
    val cached = retriever.pickAd(store.cachedSnapshot)
    if (cached != null) {
      dispatchCachedAd(cached)
    } else {
      callbackHandler.dispatchFailed(A11AdLoadError.Timeout)
    }
  }

  // ---- Dispatch helpers ----

  /**
   * Pushes the ad to storage and delivers it to the pending callback.
   */
  private fun dispatchCachedAd(cached: CachedAd) {
    pushCachedAdToStorage(cached)
    callbackHandler.dispatchLoaded(cached.adInfo, cached.adapter)
  }

  /**
   * Hands a cached ad to [cachedAdObserver]; when it is consumed, a
   * [CacherMessage.CachedAdConsumed] is sent into [channel].
   */
  private fun pushCachedAdToStorage(cached: CachedAd) {
    cachedAdObserver.onAdCached(cached.adapter, cached.effectivePrice()) {
      // Consumption is reported as a message, so it is handled in order with all other state
      // changes rather than inside the observer.
      channel.trySend(CacherMessage.CachedAdConsumed(cached.adCall.id))
    }
  }

  /**
   * A cached ad handed to storage was consumed.
   *
   * **Fullpage ad types:** the ad is marked shown, which frees its cache
   * slot, and no new load starts until the ad is closed. The best
   * remaining cached ad is pushed to storage.
   *
   * **Other ad types:** the ad is released from the cache (or the shown
   * list), the best remaining cached ad is pushed to storage, and a new
   * load starts if an ad was released.
   */
  private fun handleCachedAdConsumed(msg: CacherMessage.CachedAdConsumed) {
    // Short-circuits: an ad already in the shown list is not marked again. Otherwise markShown
    // moves it there. If the id is in neither list, the else branch handles it, which releases
    // nothing and starts no load.
    if (isFullpageAdUnit && (store.isShown(msg.adCallId) || store.markShown(msg.adCallId) != null)) {
      // Fullpage ad — consumed on show. It sits in the shown list,
      // freeing a cache slot; no new load until close.
      cancelExpiryTimer(msg.adCallId)
      logInternal("cachedAdConsumed: $logId, adCallID=${msg.adCallId}, consumed on show, slot freed, not loading until close")
      // Push the best cached ad to storage.
      val replacement = retriever.pickAd(store.cachedSnapshot)
      if (replacement != null) {
        pushCachedAdToStorage(replacement)
      }
    } else {
      // Release the ad and load the next one.
      val cached = store.cacheRemove(msg.adCallId) ?: store.shownRemove(msg.adCallId)
      logInternal("cachedAdConsumed: $logId, adCallID=${msg.adCallId}, released=${cached != null}")
      // Slot is freed — push the best cached ad to storage.
      val replacement = retriever.pickAd(store.cachedSnapshot)
      if (replacement != null) {
        pushCachedAdToStorage(replacement)
      }
      if (cached != null) {
        cancelExpiryTimer(msg.adCallId)
        logInternal("cachedAdConsumed will startNewLoad: $logId")
        // A new load is started only when an ad was actually released and a cache slot was freed.
        wakeAndLoad()
      }
    }
  }

  // ---- Shutdown ----

  /**
   * Terminal teardown. Cancels all timers and the lifecycle listener,
   * cancels the callback handler, cleans up pending loads, and closes
   * the channel so the actor coroutine exits on its own.
   *
   * Idempotent: the [shuttingDown] flag makes repeated calls no-ops.
   */
  private fun handleShutdown() {
    if (shuttingDown) return
    // Set first so that any message still buffered, and every wakeAndLoad or startNewLoad call,
    // becomes a no-op.
    shuttingDown = true
    // Cancel foreground lifecycle listener.
    lifecycleJob?.cancel()
    lifecycleJob = null
    // Cancel grace timer
    cancelGraceTimer()
    // Cancel all ad call timeout jobs
    adCallTimeoutJobs.values.forEach { it.cancel() }
    adCallTimeoutJobs.clear()
    // Cancel all expiry timer jobs
    expiryTimerJobs.values.forEach { it.cancel() }
    expiryTimerJobs.clear()
    callbackHandler.cancel()
    // Clean up the ad objects of all pending loads
    store.pendingSnapshot().forEach { active -> adLoader.cleanup(active.adapter) }
    // After closing, every public method's trySend fails silently, so calls made after shutdown
    // are dropped.
    channel.close()
  }

  // ---- Core loop ----

  private fun startNewLoad() {
    if (shuttingDown) return
    logInternal(
      "startNewLoad: $logId" +
        ", pendingAdCalls=${store.pendingSize}, cachedAdCalls=${store.cachedSize}" +
        ", cachedAds=${store.cachedSummary()}" +
        ", storageCapacity=${configuration.adCacheCapacity}" +
        ", noFillStreaks=$noFillStreakSmall/$noFillStreakGeneric" +
        ", graceTimerActive=${graceTimerJob != null}"
    )

    // Never load when the app is backgrounded. The loop resumes when the
    // app comes back to the foreground (handleForegroundChanged kicks it).
    if (!isForeground) {
      logInternal("startNewLoad: $logId, skipping, app backgrounded")
      // Recorded so that handleForegroundChanged knows to resume loading when the app returns.
      state = CacherState.Backgrounded
      return
    }

    // Each pass enqueues one call and loops until a guard returns. When timeoutGrace is positive,
    // enqueueAdCall starts the grace timer, so the next pass stops at the grace guard and only one
    // call starts per grace window. Otherwise calls start until maxConcurrentAdCalls are pending.
    while (true) {
      // Storage guard: don't load when storage is full.
      if (store.cachedSize >= configuration.adCacheCapacity) {
        logInternal("startNewLoad: $logId, skipping, storage at capacity")
        state = CacherState.Sleeping
        return
      }

      // Check no-fill exhaustion. Two independent thresholds:
      // - Small: consecutive no-fills where requestedPrice ≤ ε
      // - Generic: consecutive no-fills total
      val exhausted = noFillStreakSmall >= configuration.noFill.sleepAfterNoFillsEpsilon
        || noFillStreakGeneric >= configuration.noFill.sleepAfterNoFillsGeneric
      if (exhausted) {
        logInternal("startNewLoad: $logId, no-fill streaks exhausted (small=$noFillStreakSmall/${configuration.noFill.sleepAfterNoFillsEpsilon}, epsilon=${configuration.noFill.epsilon.toLogString()}, generic=$noFillStreakGeneric/${configuration.noFill.sleepAfterNoFillsGeneric})")
        // Fail the pending callback only when the store has no cached
        // ads; otherwise the notification timeout handles it.
        if (callbackHandler.isPending && store.isCacheEmpty) {
          // Prefer the last load error over generic NoFill.
          val error = lastLoadError
          callbackHandler.dispatchFailed(error ?: A11AdLoadError.NoFill)
        }
        state = CacherState.Sleeping
        return
      }

      // Grace timer active — pool is in grace period, don't start new loads
      if (graceTimerJob != null) {
        logInternal("startNewLoad: $logId, skipping, grace timer active")
        state = CacherState.LoadingGrace
        return
      }

      // At capacity (maxConcurrentAdCalls pending loads) — nothing to do
      if (store.pendingSize >= configuration.maxConcurrentAdCalls) {
        logInternal("startNewLoad: $logId, skipping, max concurrent calls reached")
        state = CacherState.Loading
        return
      }

      val selection = selectNextAdCall(makePriceDiscoveryContext())
      if (selection == null) {
        logInternal("startNewLoad: $logId, no ad call available")
        // If the store is empty, the callback fails. If it has cached ads,
        // the notification timeout handles the callback.
        if (callbackHandler.isPending && store.isCacheEmpty) {
          callbackHandler.dispatchFailed(A11AdLoadError.NoFill)
        }
        state = CacherState.Sleeping
        return
      }

      logInternal("startNewLoad: $logId, selected adCallID=${selection.adCall.id}, price=${selection.requestedPrice.toLogString()}")
      enqueueAdCall(selection)
      state = CacherState.Loading
    }
  }

  // ---- Selection ----

  private fun makePriceDiscoveryContext(): PriceDiscoveryContext {
    val ctx = store.toPriceDiscoveryContext()
    logInternal("makePriceDiscoveryContext: $logId, context=$ctx")
    return ctx
  }

  private fun selectNextAdCall(context: PriceDiscoveryContext): Selection? {
    // A null from price discovery means no ad call is eligible. Otherwise the pair holds the ad
    // call and its price.
    val pdSelection = priceDiscovery.next(context, lastFloorPrice) ?: return null
    return makeSelection(pdSelection.first, pdSelection.second)
  }

  /// Builds a [Selection]. Non-Dynamic AdCalls request at the given price
  /// with no loader floor; Dynamic AdCalls get their price resolved by
  /// [AdPriceRounding], with a loader floor only when at or above mSFPT.
  private fun makeSelection(adCall: AdCall, price: BigDecimal): Selection {
    // Non-Dynamic calls keep the price from price discovery unchanged and never pass a floor to
    // the loader.
    if (adCall.callType !is AdCallType.Dynamic) {
      return Selection(adCall = adCall, requestedPrice = price, floorForLoader = null)
    }

    // Dynamic AdCalls: resolve the requested price against the floor price
    // and mSFPT; no loader floor when it lands below the mSFPT.
    val mSFPT = configuration.minSettingFloorPriceThreshold
    val resolution = AdPriceRounding.resolveRequestPrice(price, lastFloorPrice, mSFPT)
    // Uses compareTo rather than equals because BigDecimal equality also compares scale, so 2.0
    // and 2.00 would log as a change.
    if (resolution.requestedPrice.compareTo(price) != 0) {
      logInternal(
        "makeSelection: $logId, adCallID=${adCall.id}, " +
          "floorPrice=${lastFloorPrice.toLogString()}, " +
          "${price.toLogString()} -> ${resolution.requestedPrice.toLogString()}",
      )
    }
    if (resolution.floorForLoader == null) {
      logInternal(
        "makeSelection: $logId, adCallID=${adCall.id}, " +
          "price=${price.toLogString()} below mSFPT=${mSFPT.toLogString()}, " +
          "not setting floor price on ad call",
      )
    }
    return Selection(
      adCall = adCall,
      requestedPrice = resolution.requestedPrice,
      floorForLoader = resolution.floorForLoader,
    )
  }

  // ---- Enqueue ----

  private fun enqueueAdCall(selection: Selection) {
    val adCall = selection.adCall
    val requestedPrice = selection.requestedPrice
    val floorForLoader = selection.floorForLoader
    // A missing factory is counted as a no-fill. Nothing is acquired, so without the streak bump
    // the loop would keep asking price discovery for the same call. The rising generic streak
    // eventually trips the exhaustion guard.
    val factory = adapterFactories[adCall.id] ?: run {
      logInternalE("enqueueAdCall: $logId, no adapter created for adCallID=${adCall.id}")
      recordNoFill(requestedPrice)
      return
    }
    val adapter = factory()
    // The call must be acquired before the loader starts, so that handleLoadResult's identity
    // check finds this adapter when the result arrives through the channel.
    store.acquire(ActiveAdCall(adCall, requestedPrice, adapter))
    startAdCallTimeout(adCall, adapter)
    // Start (or restart) the grace timer, if configured
    if (configuration.timeoutGrace > Duration.ZERO) {
      startGraceTimer()
    }
    logInternal("enqueueAdCall: $logId, adCallID=${adCall.id}, callType=${adCall.callType}, floorForLoader=$floorForLoader")
    adLoader.load(
      adapter,
      adCall,
      floorForLoader,
      LoaderRouter(),
      priceDiscovery.makeEventData(),
      publisherFloorPrice,
    )
  }

  // ---- Expiry ----

  private fun handleExpiryCheck() {
    val purged = purgeExpired()
    if (purged > 0) {
      logInternal("expiryCheck purged=$purged, will startNewLoad: $logId")
      wakeAndLoad()
    }
  }

  /// Starts the expiry timer — fires [CacherMessage.ExpiryCheck] once the
  /// ad's max age is reached. Called from [handleLoadResult] after
  /// [AdCacheStore.cacheAd] succeeds.
  private fun startExpiryTimer(cached: CachedAd) {
    val adCallId = cached.adCall.id
    expiryTimerJobs[adCallId]?.cancel()
    expiryTimerJobs[adCallId] = scope.launch {
      // Waits only for what is left of maxAge since the ad was cached. For example, maxAge 30 min
      // and cached 10 s ago gives a 29 min 50 s delay. A zero or negative remainder makes delay
      // return at once, so the check still runs.
      delay(cached.adCall.maxAge - (now() - cached.cachedAtMillis).milliseconds)
      channel.trySend(CacherMessage.ExpiryCheck)
    }
  }

  /// Cancels the expiry timer for [adCallId]. Called when an ad is consumed,
  /// shown, or released so the timer doesn't fire for an ad that's already gone.
  private fun cancelExpiryTimer(adCallId: String) {
    expiryTimerJobs.remove(adCallId)?.cancel()
  }

  // ---- Timer ----

  /**
   * Cancels the grace timer, if any. Used by [handleLoad] to reset
   * the grace window, and by [handleShutdown].
   */
  private fun cancelGraceTimer() {
    logInternal("cancelGraceTimer: $logId")
    graceTimerJob?.cancel()
    graceTimerJob = null
  }

  /**
   * Records the inter-show interval and updates the EMA. Called from
   * [CacherMessage.ShowRequested]. Nothing is logged when [TimeoutGraceEma]
   * produces no sample.
   */
  private fun recordShowInterval() {
    // No sample means there is nothing to log. The EMA state is handled by TimeoutGraceEma.
    val sample = timeoutGraceEma.recordShow(configuration) ?: return
    val discardedNote = if (sample.discarded) ", over max, skipped" else ""
    logInternal("showInterval: $logId, interval=${sample.intervalSecs}s$discardedNote, ema=${sample.emaSecs}s")
  }

  /**
   * Starts (or restarts) the grace timer. Computes the grace base via
   * [TimeoutGraceEma.graceBase], applies log-normal fuzz via
   * [fuzzTimeoutGrace], and schedules a [CacherMessage.GraceExpired].
   *
   * Called whenever an ad call is enqueued — each new load resets the
   * grace window so the fuzzy grace period restarts after every request.
   */
  private fun startGraceTimer() {
    // The previous timer is cancelled so that only one GraceExpired is ever pending.
    graceTimerJob?.cancel()
    val base = timeoutGraceEma.graceBase(configuration)
    val duration = fuzzTimeoutGrace(base, configuration.timeoutGraceSigma)
    logInternal(
      "startGraceTimer: $logId" +
        ", duration=${duration.toPreciseLogString()}" +
        ", base=${base.toPreciseLogString()}" +
        ", configured=${configuration.timeoutGrace.toPreciseLogString()}" +
        ", sigma=${configuration.timeoutGraceSigma}" +
        ", emaFactor=${configuration.timeoutGraceEmaFactor}" +
        ", ema=${timeoutGraceEma.effectiveShowIntervalSecs(configuration)}s"
    )
    graceTimerJob = scope.launch {
      delay(duration)
    }.also { job ->
      // Sent only after the job has completed normally, so the handler can tell it from a newer timer.
      job.invokeOnCompletion { cause ->
        if (cause == null) channel.trySend(CacherMessage.GraceExpired)
      }
    }
  }

  // ---- Per-ad-call timeout ----

  /**
   * Starts a timeout timer for the given ad call. When the timer fires,
   * it sends [CacherMessage.LoadResult] with [CacherMessage.LoadResult.Outcome.Timeout] to
   * [channel]. This goes through the normal message path.
   */
  private fun startAdCallTimeout(adCall: AdCall, adapter: AdAdapter) {
    // Timers are keyed by ad call id, so restarting for the same id replaces the earlier timer.
    adCallTimeoutJobs[adCall.id]?.cancel()
    logInternal("startAdCallTimeout: $logId, adCallID=${adCall.id}, duration=${adCall.loadTimeout.toLogString()}")
    adCallTimeoutJobs[adCall.id] = scope.launch {
      delay(adCall.loadTimeout)
      // Send a LoadResult with Timeout outcome through the channel.
      // Using adapter directly — handleLoadResult's isPending check
      // will drop this if the call already completed.
      channel.trySend(
        CacherMessage.LoadResult(
          adCallId = adCall.id,
          adapter = adapter,
          outcome = CacherMessage.LoadResult.Outcome.Timeout,
        ),
      )
    }
  }

  /**
   * Cancels the per-ad-call timeout when the load completes (success or
   * failure). Prevents a stale timeout from producing a spurious result.
   */
  private fun cancelAdCallTimeout(adCallId: String) {
    adCallTimeoutJobs.remove(adCallId)?.cancel()
  }

  // ---- Helpers ----

  /**
   * Transitions out of [CacherState.Sleeping] to [CacherState.Loading] and
   * calls [startNewLoad]. Called when a load finishes, an ad is deactivated
   * or consumed, expired ads are purged, and on reconfigure.
   */
  private fun wakeAndLoad() {
    if (shuttingDown) return
    // Only Sleeping is converted here. LoadingGrace and Backgrounded are reassigned by
    // startNewLoad according to the current guards.
    if (state == CacherState.Sleeping) {
      state = CacherState.Loading
    }
    // Always try to start a new load — even when not sleeping.
    // startNewLoad checks the pool and budget and either starts a load
    // or sleeps.
    startNewLoad()
  }

  private fun logInternal(log: String) {
    YoLog.d("AdCacher", log)
  }

  private fun logInternalE(log: String) {
    YoLog.e("AdCacher", log)
  }

  private fun AdLoaderError.toA11Error(): A11AdLoadError =
    when (this) {
      AdLoaderError.NoFill -> A11AdLoadError.NoFill
      AdLoaderError.Timeout -> A11AdLoadError.Timeout
      is AdLoaderError.Error -> A11AdLoadError.Failed(this)
    }

  // ---- Load router ----

  /**
   * Bridge passed to every [AdLoader.load] call. Routes the loader's
   * callback into [channel], where it is processed serially.
   */
  private inner class LoaderRouter : AdLoaderCallback {
    /**
     * A new router is created per load, but every router forwards into the same channel, so
     * results are processed one at a time.
     */
    override fun adLoaded(adCallId: String, adInfo: AdInfo, fillPrice: BigDecimal?, adapter: AdAdapter) {
      channel.trySend(
        CacherMessage.LoadResult(
          adCallId = adCallId,
          adapter = adapter,
          outcome = CacherMessage.LoadResult.Outcome.Loaded(adInfo = adInfo, fillPrice = fillPrice),
        ),
      )
    }

    override fun adLoadFailed(adCallId: String, error: AdLoaderError, adapter: AdAdapter) {
      channel.trySend(
        CacherMessage.LoadResult(
          adCallId = adCallId,
          adapter = adapter,
          outcome = CacherMessage.LoadResult.Outcome.Failed(error = error),
        ),
      )
    }
  }

  // ---- Types ----

  private data class Selection(
    val adCall: AdCall,
    val requestedPrice: BigDecimal,
    /// Floor price forwarded to [AdLoader.load]. null means don't set a floor
    /// (non-Dynamic AdCalls, or Dynamic AdCalls below mSFPT).
    val floorForLoader: BigDecimal?,
  )

  companion object {
    /**
     * Maximum fractional fuzz applied to the timeout grace, passed to
     * [Fuzzer.logNormal].
     */
    const val TIMEOUT_GRACE_MAX_FUZZ_PERCENT = 0.5

    /**
     * Computes the actual grace period from [grace] and [sigma]:
     *
     * - [sigma] = null → no fuzz, exact grace.
     * - otherwise → a log-normal draw around [grace] (in seconds) via
     *   [Fuzzer.logNormal] with max fuzz [TIMEOUT_GRACE_MAX_FUZZ_PERCENT].
     */
    internal fun fuzzTimeoutGrace(grace: Duration, sigma: Double?): Duration {
      // Without a sigma the configured base is used exactly, for example 5 s stays 5 s.
      if (sigma == null) return grace
      val secs = Fuzzer.logNormal(grace.toDouble(DurationUnit.SECONDS), sigma, TIMEOUT_GRACE_MAX_FUZZ_PERCENT)
      return secs.toDuration(DurationUnit.SECONDS)
    }
  }
}
