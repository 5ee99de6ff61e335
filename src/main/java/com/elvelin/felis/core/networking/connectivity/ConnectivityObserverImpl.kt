/*
 * Tracks device connectivity and tells registered listeners when a network comes up or goes away.
 * A cached ConnectionState is shared by all query methods and kept for up to 20 seconds; system
 * callbacks and lifecycle events reset it so the next query re-reads ConnectivityManager. The
 * application lifecycle drives registration: onResume registers the system network callback and
 * onPause unregisters it. A loss is held for three seconds and rechecked before listeners hear of
 * it, while availability is announced at once on the main scope.
 */
package com.elvelin.felis.core.networking.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.elvelin.felis.base.logger.internal
import com.elvelin.felis.core.applicationstate.ApplicationState
import com.elvelin.felis.core.di.annotation.DefaultCoroutineDispatcher
import com.elvelin.felis.core.di.annotation.MainCoroutineScope
import com.elvelin.felis.core.util.TimeUtil
import com.elvelin.felis.core.util.addSynchronized
import com.elvelin.felis.core.util.forEachSynchronized
import com.elvelin.felis.core.util.removeSynchronized

import javax.inject.Inject

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

class ConnectivityObserverImpl @Inject constructor(
    private val context: Context,
    applicationState: ApplicationState,
    @MainCoroutineScope val scope: CoroutineScope,
    @DefaultCoroutineDispatcher val defaultDispatcher: CoroutineDispatcher
) : ConnectivityObserver, DefaultLifecycleObserver {

    private val connectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Touched only through the synchronized helpers; iterated on the main scope when notifying.
     */
    private val listeners = mutableListOf<ConnectivityObserver.OnNetworkAvailableListener>()

    /**
     * The timestamp alone decides staleness, so clearing resets it to 0 and leaves the old
     * snapshot in place until the next read replaces it.
     */
    private var connectivityStateCache: ConnectionState? = null
    private var connectivityStateCacheTime = 0L
    /**
     * The pending loss check; replaced and cancelled on each new loss and guarded by the instance
     * monitor.
     */
    private var pendingNetworkLost: Job? = null

    // Synchronized on itself to avoid concurrent updates
    private val connectivityStateCacheLock = Any()

    override fun isNetworkAvailable(): Boolean = getConnectionState().isAvailable

    override fun isNetworkValidated(): Boolean = getConnectionState().isValidated

    override fun isVpnInUse(): Boolean = getConnectionState().isVpnInUse

    /**
     * Returns whether the active network is Wi-Fi.
     */
    private fun isWifi(): Boolean = getConnectionState().isWifi

    override fun isProxyInUse(): Boolean = getConnectionState().isProxyInUse

    /**
     * Only a validated network gets a type; any validated network that is not Wi-Fi, such as
     * Ethernet, is reported as Cellular.
     */
    override fun getNetworkType(): ConnectivityObserver.NetworkType? = when {
        !isNetworkValidated() -> null
        isWifi() -> ConnectivityObserver.NetworkType.Wifi
        else -> ConnectivityObserver.NetworkType.Cellular
    }

    private fun onNetworkAvailable() {
        // Listeners are called from the injected main scope, not on the thread that delivered the
        // system callback.
        scope.launch {
            log("Network available")

            listeners.forEachSynchronized { it.onNetworkAvailable() }
        }
    }

    @Synchronized
    private fun onNetworkLost() {
        // Each new loss restarts the three-second window, so a burst of onLost calls ends in a
        // single check.
        pendingNetworkLost?.cancel()
        pendingNetworkLost = scope.launch(defaultDispatcher) {
            // Delay onNetworkLost in case we reconnect quickly.
            delay(3000)

            synchronized(this@ConnectivityObserverImpl) {
                // Clear the reference only if it still points at this job; a newer loss may
                // already have replaced it, and that job must stay cancellable.
                if (pendingNetworkLost === coroutineContext[Job]) pendingNetworkLost = null
            }
            // Make sure the connectivity state is not outdated
            clearConnectivityStateCache()
            // Example: onLost at 0 s, then onAvailable at 1 s; onAvailable does not cancel this
            // job, so at 3 s the fresh check finds the network up and listeners get no
            // onNetworkLost.
            if (isNetworkAvailable()) {
                log("Network lost but connection is still working")
            } else {
                log("Network lost")
                // Switch to the main scope's context so listeners are called there, as in
                // onNetworkAvailable.
                withContext(scope.coroutineContext) {
                    listeners.forEachSynchronized { it.onNetworkLost() }
                }
            }
        }
    }

    override fun addListener(listener: ConnectivityObserver.OnNetworkAvailableListener) {
        listeners.addSynchronized(listener)
    }

    override fun removeListener(listener: ConnectivityObserver.OnNetworkAvailableListener) {
        listeners.removeSynchronized(listener)
    }

    override fun onResume(owner: LifecycleOwner) {
        // No callback was registered while paused, so re-read the state and start the loss check
        // if the device went offline meanwhile.
        clearConnectivityStateCache()
        if (!isNetworkAvailable()) {
            onNetworkLost()
        }

        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        try {
            connectivityManager.registerNetworkCallback(networkRequest, callback)
        } catch (e: SecurityException) {
            logE("Registering network callback failed", e)
        } catch (e: RuntimeException) {
            // Logged as the callback limit being reached; after either failure no system callbacks
            // arrive until the next resume.
            logE("Too much network callback registered", e)
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        try {
            // Throws IllegalArgumentException when the callback is not registered, for example
            // when registration failed in onResume.
            connectivityManager.unregisterNetworkCallback(callback)
        } catch (e: SecurityException) {
            logE("Unregistering network callback failed", e)
        } catch (e: IllegalArgumentException) {
            logE("Network callback is not registered", e)
        }

        // No callbacks will reset the cache while paused, so drop the current reading.
        clearConnectivityStateCache()
    }

    /**
     * One shared instance, so onPause unregisters the same object onResume registered; it is
     * declared above the init block because addObserver there can call onResume at once and
     * initializers run in source order.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        // To differentiate between connection loss and other network change, we need to store the last reported network
        private var lastReportedNetwork: Network? = null

        override fun onAvailable(network: Network) {
            log("System callback: onAvailable $network")

            clearConnectivityStateCache()
            // The check reads the active network, which is not necessarily the network passed in.
            if (isNetworkAvailable()) {
                lastReportedNetwork = network
                onNetworkAvailable()
            }
        }

        override fun onLost(network: Network) {
            log("System callback: onLost $network")

            clearConnectivityStateCache()
            // Recording the lost network means a later capability change on this same network is
            // not announced, while one on a different network is.
            lastReportedNetwork = network
            onNetworkLost()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            // Only a cached "unavailable" reading is dropped, so capability changes while online
            // do not force a refresh each time.
            if (!isNetworkAvailable()) {
                clearConnectivityStateCache()
            }

            // Announce once per network: further capability updates for the last reported network
            // are ignored.
            if (network != lastReportedNetwork && isNetworkAvailable()) {
                log("System callback: network capability change $network")

                lastReportedNetwork = network
                onNetworkAvailable()
            }
        }
    }

    init {
        applicationState.lifecycle.addObserver(this)
    }

    private fun getConnectionState(): ConnectionState = synchronized(connectivityStateCacheLock) {
        // Refresh the cache if it is obsolete
        val now = TimeUtil.elapsedRealtime()
        // Example: a reading taken at 100000 ms is reused up to 119999 and refreshed at 120000 or
        // later.
        if (connectivityStateCache == null || now - connectivityStateCacheTime >= 20_000) {
            log("Refresh connectivity state")
            connectivityStateCache = retrieveConnectionState()
            connectivityStateCacheTime = now
        }
    }.let {
        connectivityStateCache!!
    }

    private fun clearConnectivityStateCache() {
        synchronized(connectivityStateCacheLock) {
            connectivityStateCacheTime = 0L
        }
    }

    private fun retrieveConnectionState(): ConnectionState {
        val activeNetworkCapabilities = try {
            // Null when there is no active network or no capabilities for it; every flag below
            // then becomes false.
            connectivityManager.activeNetwork?.let { activeNetwork ->
                connectivityManager.getNetworkCapabilities(activeNetwork)
            }
        } catch (e: SecurityException) {
            logE("Getting network capabilities failed", e)
            // Assume we are connected
            return ConnectionState(
                isAvailable = true,
                isValidated = true,
                isWifi = false
            ) {
                false
            }
        }
        // Available means the active network has INTERNET or VALIDATED; validated requires
        // VALIDATED itself.
        return ConnectionState(
            isAvailable = activeNetworkCapabilities?.let { it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) || it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) } == true,
            isValidated = activeNetworkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
            isWifi = activeNetworkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
        ) {
            // The lambda captures these capabilities, so the lazy VPN check reads this same
            // snapshot, not a newer one.
            activeNetworkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }

    private fun log(message: String) {
        Timber.internal("core").d("[ConnectivityObserverImpl] $message")
    }

    private fun logE(message: String, throwable: Throwable) {
        Timber.internal("core").w(throwable, "[ConnectivityObserverImpl] $message")
    }
}
