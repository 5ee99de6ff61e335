/*
 * Gates ad network SDK initialization behind a per-network lock and runs a load action only once
 * the network reports it is ready. initializeAndExecute first rejects child-directed adapters.
 * Otherwise it takes the network's Mutex, turns the adapter's callback-based init into a
 * suspending call, and waits out any requested load delay while still holding the lock. After
 * releasing the lock it either runs onExecute or reports a load failure through the proxy
 * callback. The locks map, keyed by network name, is the only shared state, so calls for one
 * network run one at a time while different networks proceed in parallel.
 */
package com.elvelin.inventory.navidad.adapters.external

import android.app.Activity
import com.elvelin.inventory.api.adapter.AdProviderProxy
import com.elvelin.inventory.api.adapter.AdProviderProxyCallback
import com.elvelin.inventory.api.adapter.DisableReason
import com.elvelin.inventory.api.adapter.InitStatus
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.core.LegislationData
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.services.LegislationService
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object ExternalAdapterCommons {

    /**
     * Map that holds one Mutex for each mediation partner. It is used so that all initializations on each adapter
     * are thread-safe.
     */
    private val locks: ConcurrentHashMap<String, Mutex> by lazy { ConcurrentHashMap() }

    /**
     * Initialize an adapter by suspending its execution until initialization is actually done.
     */
    internal suspend fun initializeAndExecute(
        activity: Activity,
        adapter: AdProviderProxy,
        adNetwork: String,
        data: LegislationData,
        legalService: LegislationService,
        callback: AdProviderProxyCallback,
        onExecute: suspend () -> Unit
    ) = when (adapter.disabled) {
        // A child-directed adapter never reaches init: the caller gets an SDK_NOT_INITIALIZED load
        // failure with this fixed code and message, and onExecute is not run.
        DisableReason.ChildDirected -> {
            val errorMessage =
                "Adapter for $adNetwork is not enabled due to privacy reasons."
            initializationFailed(callback, InitStatus.Failure("9501", errorMessage))
        }

        null -> {

            // start guarding this block from concurrent coroutines
            locks.getOrPut(adNetwork) {
                // Kotlin's ConcurrentMap.getOrPut stores through putIfAbsent, so concurrent first
                // calls for one network still lock the same stored Mutex.
                Mutex()
            }.withLock {
                // execute adapter initialization as a cancellable coroutine
                val status = suspendCancellableCoroutine<InitStatus> { continuation ->
                    logger().debug("SDK_INIT: Check initialization status for network $adNetwork")
                    // The first lambda resumes the suspended coroutine with the status the adapter
                    // reports. The second lets the adapter apply this network's legislation
                    // settings when it asks for them.
                    adapter.init(
                        activity, data,
                        { continuation.resume(it) },
                        { legalService.applyLegislation(adNetwork, activity, data) }
                    )
                }

                logger().debug(
                    "SDK_INIT: Initialization checked - adapter $adapter from $adNetwork finished with " +
                            "resolution - ${
                                when (status) {
                                    is InitStatus.Failure -> "Failure - (adapter will need to initialize again)"
                                    is InitStatus.Success -> "Success - (adapter successfully initialized)"
                                    InitStatus.Initialized -> "Initialized - (adapter was already initialized," +
                                            " sdk did not initialize again)"

                                    InitStatus.TimedOut -> "TimedOut - (adapter timed out, adapter will need to " +
                                            "initialize again)"
                                }
                            }"
                )

                // wait for the requested delay, and then we continue with the execution
                if (status is InitStatus.Success) {
                    // The delay runs inside the lock, so a second call for the same network waits
                    // for both the first initialization and its delay. For example, a delayLoad of
                    // 500 holds back every queued caller of that network for that long.
                    status.delayLoad?.let { delay(it) }
                }

                // The status is returned out of withLock so that the branching below, including
                // onExecute, runs after the lock is released and loads for one network can
                // overlap.
                status
            }.let { status ->
                when (status) {
                    // initialization failed, execute the initialization error flow
                    is InitStatus.Failure -> {
                        logger().debug("SDK_INIT: Network $adNetwork failed to initialize ${status.error}")
                        initializationFailed(callback, status)
                    }
                    // initialization timed out, execute the initialization timeout flow
                    InitStatus.TimedOut -> {
                        logger().debug("SDK_INIT: Network $adNetwork failed to initialize - timed out")
                        initializationTimedOut(callback)
                    }
                    // initialization was already done, execute action
                    InitStatus.Initialized -> {
                        // Initialized and Success both lead to onExecute; only Success can carry a
                        // load delay.
                        logger().debug("SDK_INIT: Network $adNetwork already initialized, did not retry initialization.")
                        onExecute()
                    }
                    // initialization was successful this time, execute action
                    is InitStatus.Success -> {
                        logger().debug("SDK_INIT: Network $adNetwork successfully initialized")
                        onExecute()
                    }
                }
            }
        }
    }


    /**
     * Both failure paths report SDK_NOT_INITIALIZED through adLoadFailed. Here the adapter's own
     * failure message and code are passed through unchanged.
     */
    private fun initializationFailed(callback: AdProviderProxyCallback, fail: InitStatus.Failure) =
        callback.adLoadFailed(
            error = AdRequestError(
                adAdapterLoadError = AdAdapterLoadErrors.SDK_NOT_INITIALIZED,
                errorMessage = fail.error,
                errorCode = fail.errorCode
            )
        )

    /**
     * A timeout has no adapter-supplied details, so a fixed message and code are used instead.
     */
    private fun initializationTimedOut(callback: AdProviderProxyCallback) =
        callback.adLoadFailed(
            error = AdRequestError(
                adAdapterLoadError = AdAdapterLoadErrors.SDK_NOT_INITIALIZED,
                errorMessage = "Initialization timed out",
                errorCode = "0"
            )
        )
}
