/*
 * Runs AppLovin SDK setup once per process and hands the ready SDK to every caller. A lock-guarded
 * state moves from NotInitialized to Initializing to Initialized. The first caller launches the
 * setup coroutine. Callers that arrive while setup runs queue their callbacks. Later callers are
 * answered at once. When setup completes, finishInitialization drains the queue, and postSuccess
 * delivers each callback on the main thread.
 */
package com.elvelin.inventory.navidad.adapters.applovin

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.elvelin.felis.base.logger.client
import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.navidad.adapters.applovin.tool.AppLovinMaxDebugValues
import com.google.android.gms.ads.identifier.AdvertisingIdClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import timber.log.Timber

object ApplovinInit {

  /**
   * The setup coroutine runs here, off the main thread. Because of the SupervisorJob, a failed
   * launch does not cancel the scope.
   */
  var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

  /**
   * State only moves forward. No code path returns it to NotInitialized.
   */
  private sealed interface State {

    data object NotInitialized : State

    data object Initializing : State

    data class Initialized(val sdk: AppLovinSdk) : State
  }

  private val lock = Any()

  private var state: State = State.NotInitialized

  /**
   * Guarded by lock. It fills while state is Initializing and is emptied in one step by
   * finishInitialization.
   */
  private val pendingCallbacks = mutableListOf<(AppLovinSdk) -> Unit>()

  fun initialize(
    context: Context,
    sdkKey: String,
    isDevMode: Boolean,
    testAds: Boolean,
    success: (AppLovinSdk) -> Unit
  ) {
    val applicationContext = context.applicationContext

    synchronized(lock) {
      // Only one caller can see NotInitialized here, so the coroutine below is launched at most
      // once.
      when (val currentState = state) {
        is State.Initialized -> {
          // postSuccess is called while lock is held, so a main-thread caller runs success inside
          // the lock.
          postSuccess(currentState.sdk, success)
          return
        }

        is State.Initializing -> {
          pendingCallbacks.add(success)
          return
        }

        is State.NotInitialized -> {
          state = State.Initializing
          // The first caller's own callback is queued too, and it is delivered by
          // finishInitialization like the others.
          pendingCallbacks.add(success)
        }
      }
    }

    scope.launch {
      val instance = AppLovinSdk.getInstance(applicationContext)

      // Set verbose logging.
      instance.settings.setVerboseLogging(isDevMode || AppLovinMaxDebugValues.verboseLogging)
      instance.settings.setCreativeDebuggerEnabled(AppLovinMaxDebugValues.creativeDebuggerEnabled)

      // If the SDK is already initialized, the initialize call is skipped and the queued callbacks
      // are released directly.
      if (instance.isInitialized) {
        finishInitialization(instance)
        return@launch
      }

      // Test-device IDs are used only when the caller or the debug values ask for test ads. A
      // failed or null GAID lookup gives an empty list.
      val debugIds =
        if (testAds || AppLovinMaxDebugValues.testAds) {
          val result = logGaid(applicationContext)
          result.onFailure { error -> Timber.client("applovin").d(error, "Could not get GAID") }
          result
            .onSuccess { id -> Timber.client("applovin").d("Got GAID: %s", id) }
            .getOrNull()
            ?.let { listOf<String>(it) } ?: emptyList()
        } else {
          emptyList()
        }

      // The completion lambda ignores the configuration it receives and always finishes
      // initialization.
      instance.initialize(
        AppLovinSdkInitializationConfiguration.builder(sdkKey)
          .setMediationProvider("o7")
          .setTestDeviceAdvertisingIds(debugIds)
          .build()
      ) { _ ->
        finishInitialization(instance)
      }
    }
  }

  /**
   * The state is swapped and the queue is copied and cleared under the lock, but delivery happens
   * outside it. Calls made after this point see Initialized and post directly, so each callback is
   * delivered once.
   */
  internal fun finishInitialization(sdk: AppLovinSdk) {
    val callbacks =
      synchronized(lock) {
        state = State.Initialized(sdk)
        pendingCallbacks.toList().also { pendingCallbacks.clear() }
      }
    callbacks.forEach { callback -> postSuccess(sdk, callback) }
  }

  private fun postSuccess(sdk: AppLovinSdk, success: (AppLovinSdk) -> Unit) {
    // Called from Dispatchers.Default, the callback is posted to mainHandler. Called on the main
    // thread, it runs inline.
    if (Looper.myLooper() == Looper.getMainLooper()) success(sdk)
    else mainHandler.post { success(sdk) }
  }

  /**
   * Any exception from the advertising-ID lookup becomes a failed Result instead of propagating. A
   * null id also fails, because checkNotNull throws IllegalStateException inside runCatching.
   */
  fun logGaid(context: Context): Result<String> =
    runCatching {
      AdvertisingIdClient.getAdvertisingIdInfo(context).let {
        Timber.internal("applovin").d("GAID=%s, LAT=%s", it.id, it.isLimitAdTrackingEnabled)
        checkNotNull(it.id) { "Info is here but id is null!" }
      }
    }
}
