package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import android.app.Activity
import androidx.lifecycle.Lifecycle
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.common.AdSelectorResults
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallType
import com.elvelin.inventory.navidad.core.pricediscovery.GenericFixedPriceDiscovery
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.sirius.api.AdInfo
import java.lang.reflect.Proxy
import java.math.BigDecimal
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The yield optimizer's ad cache (the cacher actor) on virtual time, with a loader that answers by
 * hand. Under Robolectric because the coroutine test scope looks up the Android main dispatcher.
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class AdCacherTest {

    private class Load(val adapter: AdAdapter, val adCall: AdCall, val callback: AdLoaderCallback)

    private val loads = mutableListOf<Load>()
    private val cleaned = mutableListOf<AdAdapter>()
    private val cachedInStorage = mutableListOf<Pair<AdAdapter, BigDecimal?>>()
    private val consumers = mutableListOf<() -> Unit>()
    private val purged = mutableListOf<Pair<AdAdapter, Long>>()
    private val results = mutableListOf<AdSelectorResults>()
    private val adInfo = AdInfo("sdk", "network", null, null)

    private val loader = object : AdLoader {
        override fun bind(activity: Activity, requestContextFactory: (AdCall, BigDecimal?) -> RequestContext) = Unit
        override fun load(
            adapter: AdAdapter, adCall: AdCall, floor: BigDecimal?, callback: AdLoaderCallback,
            eventData: Map<String, Any?>, publisherFloorPrice: BigDecimal?,
        ) { loads += Load(adapter, adCall, callback) }
        override fun cleanup(adapter: AdAdapter) { cleaned += adapter }
        override fun notifyLoadTimeout(adapter: AdAdapter) = Unit
    }

    private val foreground = object : AppLifecycleProvider() {
        override val isStarted: Boolean get() = true
        override val events: Flow<Lifecycle.Event> get() = emptyFlow()
    }

    /** A fresh adapter instance per call, as the registry's factories give them. */
    private fun newAdapter(id: String): AdAdapter =
        Proxy.newProxyInstance(AdAdapter::class.java.classLoader, arrayOf(AdAdapter::class.java)) { proxy, method, args ->
            when (method.name) {
                "getAdProviderId", "getAdNetworkName" -> id
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.get(0)
                "toString" -> "adapter($id)"
                else -> null
            }
        } as AdAdapter

    private val callback = object : AdLoadCallback {
        override fun onLoadFinished(result: AdSelectorResults) { results += result }
    }

    private fun TestScope.newCacher() = AdCacher(
        configuration = CacherConfiguration(
            adCalls = listOf(AdCall("a", AdCallType.Fixed(BigDecimal("1.00")), maxAge = 60.seconds, loadTimeout = 30.seconds)),
        ),
        priceDiscovery = GenericFixedPriceDiscovery(listOf("a")),
        adLoader = loader,
        appLifecycleProvider = foreground,
        adapterFactories = mapOf("a" to { newAdapter("a") }),
        cachedAdObserver = CachedAdObserver { adapter, price, onConsumed ->
            cachedInStorage += adapter to price
            consumers += onConsumed
        },
        purgedAdObserver = PurgedAdObserver { adapter, ageMs -> purged += adapter to ageMs },
        now = { testScheduler.currentTime },
        parentScope = backgroundScope,
        mainDispatcher = StandardTestDispatcher(testScheduler),
    )

    @Test
    fun keepsALoadedAdAndServesItToTheNextLoad() = runTest {
        val cacher = newCacher()
        cacher.load(null, callback)
        runCurrent()
        assertEquals(1, loads.size)

        // The loaded ad is cached, offered to storage at its eCPM (raw 0.0025 -> 2.5) and fills the request.
        loads[0].callback.adLoaded("a", adInfo, BigDecimal("0.0025"), loads[0].adapter)
        runCurrent()
        assertEquals(listOf(AdSelectorResults.FINISHED_FILL), results)
        assertSame(loads[0].adapter, cachedInStorage.last().first)
        assertEquals(0, BigDecimal("2.5").compareTo(cachedInStorage.last().second))

        // The next request is served from the cache; the full cache starts no new load.
        cacher.load(null, callback)
        runCurrent()
        assertEquals(listOf(AdSelectorResults.FINISHED_FILL, AdSelectorResults.FINISHED_FILL), results)
        assertEquals(1, loads.size)
        assertSame(loads[0].adapter, cachedInStorage.last().first)

        // Once storage hands the ad out, its slot is free and the cache loads a new one.
        consumers.last().invoke()
        runCurrent()
        assertEquals(2, loads.size)
        assertTrue(loads[1].adapter !== loads[0].adapter)
    }

    @Test
    fun expiresACachedAdAfterItsMaxAgeAndPurgesIt() = runTest {
        val cacher = newCacher()
        cacher.load(null, callback)
        runCurrent()
        loads[0].callback.adLoaded("a", adInfo, null, loads[0].adapter)
        runCurrent()
        assertEquals(listOf(AdSelectorResults.FINISHED_FILL), results)

        // Just before its max age the ad is still kept.
        advanceTimeBy(59_000)
        runCurrent()
        assertTrue(purged.isEmpty())

        // At its max age it is purged: reported with its age, its adapter cleaned up, and a new load starts.
        advanceTimeBy(1_000)
        runCurrent()
        assertEquals(listOf(loads[0].adapter to 60_000L), purged)
        assertTrue(loads[0].adapter in cleaned)
        assertEquals(2, loads.size)

        // A request while the new load runs is not served the purged ad.
        cacher.load(null, callback)
        runCurrent()
        assertEquals(1, results.size)
        loads[1].callback.adLoadFailed("a", AdLoaderError.NoFill, loads[1].adapter)
        runCurrent()
        assertTrue(loads[1].adapter in cleaned)
    }
}
