/*
 * Tests ConnectivityObserverImpl against Robolectric's connectivity manager. Capabilities are
 * faked on the active network, the system clock is moved to expire a cached network type, and a
 * test coroutine dispatcher controls the debounce before listeners hear of a lost network. A
 * hand-built lifecycle owner drives the application state: moving it to resumed registers the
 * observer's network callback, and pausing removes it.
 */
package com.elvelin.felis

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.elvelin.felis.core.applicationstate.ApplicationState
import com.elvelin.felis.core.networking.connectivity.ConnectivityObserver
import com.elvelin.felis.core.networking.connectivity.ConnectivityObserverImpl
import java.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ConnectivityObserverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    /**
     * StandardTestDispatcher queues coroutines until the scope is advanced, so no debounce or
     * listener call runs on its own.
     */
    private val dispatcher = StandardTestDispatcher()
    private val scope = TestScope(dispatcher)
    private val owner = object : LifecycleOwner {
        override val lifecycle = LifecycleRegistry(this)
    }
    /**
     * The scope and the observer share the same dispatcher, so advancing the scope's virtual time
     * runs the observer's work.
     */
    private val observer = ConnectivityObserverImpl(context, ApplicationState(owner.lifecycle), scope, dispatcher)

    /**
     * Replaces the active network's capabilities with a fresh set holding only the given ones,
     * plus the Wi-Fi transport when asked; with none given, the network has no capabilities at
     * all.
     */
    private fun setNetwork(vararg capabilities: Int, wifi: Boolean = false) {
        val caps = ShadowNetworkCapabilities.newInstance()
        capabilities.forEach { shadowOf(caps).addCapability(it) }
        if (wifi) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, caps)
    }

    @Test
    fun networkTypeIsCachedFor20Seconds() {
        setNetwork(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, wifi = true)
        assertEquals(ConnectivityObserver.NetworkType.Wifi, observer.getNetworkType())

        setNetwork(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The network loses Wi-Fi, but 19,999 ms after the first read the cached Wifi is still
        // returned. One more millisecond makes 20 s, the type is read again, and a validated
        // network without Wi-Fi comes back as Cellular.
        ShadowSystemClock.advanceBy(Duration.ofMillis(19_999))
        assertEquals(ConnectivityObserver.NetworkType.Wifi, observer.getNetworkType())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        assertEquals(ConnectivityObserver.NetworkType.Cellular, observer.getNetworkType())

        // With internet but no validated capability, the network counts as available yet not
        // validated, and the type read after the cache expires is null.
        setNetwork(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
        assertTrue(observer.isNetworkAvailable())
        assertFalse(observer.isNetworkValidated())
        assertNull("an unvalidated network has no type", observer.getNetworkType())
    }

    @Test
    fun listenersHearOfLossAfterTheDebounceAndOfAvailability() {
        val events = mutableListOf<String>()
        observer.addListener(object : ConnectivityObserver.OnNetworkAvailableListener {
            override fun onNetworkAvailable() { events += "available" }
            override fun onNetworkLost() { events += "lost" }
        })
        // The empty capability set makes the network count as gone once the observer starts
        // listening.
        setNetwork() // no capabilities: no network
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        val callbacks = shadowOf(connectivityManager).networkCallbacks
        assertEquals("the callback is registered while resumed", 1, callbacks.size)

        // Loss is reported only after a 3000 ms debounce: nothing has arrived at 2999 ms, and 2 ms
        // more, 3001 ms in all, delivers lost.
        scope.advanceTimeBy(2_999)
        assertEquals(emptyList<String>(), events)
        scope.advanceTimeBy(2)
        assertEquals(listOf("lost"), events)

        setNetwork(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
        // The registered callback is invoked by hand, as the system would; the reaction needs both
        // the observer's coroutine (runCurrent) and the main looper to run before available is
        // recorded.
        callbacks.first().onAvailable(connectivityManager.activeNetwork!!)
        scope.runCurrent()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("lost", "available"), events)

        // Pausing the lifecycle must unregister the callback that resuming registered.
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        assertTrue(shadowOf(connectivityManager).networkCallbacks.isEmpty())
    }
}
