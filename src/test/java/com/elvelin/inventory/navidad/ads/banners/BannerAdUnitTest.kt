/*
 * Tests the banner ad unit against a test network. Setup wires a selection controller and a
 * display controller from the shared test graph into a BannerAdUnit, and records each listener
 * callback as a string in an event log. Each test drives load, show or hide on the unit. It then
 * waits on the log, the host view's children and the list of adapters the graph has created. The
 * tests read graph.adapters[0] as the first banner's adapter and graph.adapters[1] as the
 * replacement's. tearDown hides the unit before closing the graph, so no rotation work is left
 * running against a closed graph.
 */
package com.elvelin.inventory.navidad.ads.banners

import android.app.Activity
import android.view.View
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.ads.AdUnitTestGraph
import com.elvelin.inventory.navidad.ads.EventLog
import com.elvelin.inventory.navidad.ads.TestBannerAdapter
import com.elvelin.inventory.navidad.ads.TestNetwork
import com.elvelin.inventory.navidad.ads.banners.core.BannerAdSelectorController
import com.elvelin.inventory.navidad.ads.banners.core.BannerAdUnit
import com.elvelin.inventory.navidad.ads.banners.ui.BannerAdContainerChoreographer
import com.elvelin.inventory.navidad.ads.runFor
import com.elvelin.inventory.navidad.ads.waitUntil
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.common.running.ComponentRunningController
import com.elvelin.inventory.navidad.core.common.running.DisplayStateController
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BannerAdListener
import com.elvelin.sirius.api.LoadError
import com.elvelin.sirius.api.ShowError
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A banner loads through selection and shows in its host view through the display controller. */
@RunWith(RobolectricTestRunner::class)
class BannerAdUnitTest {
    private lateinit var activity: Activity
    private lateinit var graph: AdUnitTestGraph
    private lateinit var unit: BannerAdUnit
    /**
     * One network instance is handed to every adapter the graph creates, so all banners share its
     * behaviour.
     */
    private val network = TestNetwork()
    private val log = EventLog()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The lambda casts the creation context to its Banner variant; any other variant would
        // throw ClassCastException while the graph builds an adapter.
        graph = AdUnitTestGraph(activity, AdUnits(AdTypes.BANNER, "Main_Banner"), createAdapter = { context, services, dispatcher ->
            TestBannerAdapter(context as AdapterCreationContext.Banner, services, dispatcher, network)
        })
        // The same selector goes to the unit and, wrapped in BannerAdUnitResultProcessor, to the
        // display controller, so loading and displaying work on one selection.
        unit = graph.run {
            val selector = BannerAdSelectorController(
                adAdapterRegistry, adSelectorRegistry, storage, taskExecutorService, appServices,
                ComponentRunningController(), appLifecycleProvider, adUnit, yieldOptimizerFactory,
            )
            val display = BannerAdDisplayControllerImpl(
                storage, adDisplayRegistry, BannerAdUnitResultProcessor(selector), taskExecutorService,
                BannerAdContainerChoreographer(), appServices, adUnit, DisplayStateController(appLifecycleProvider),
                appLifecycleProvider,
            )
            // Main-dispatcher work runs on the Robolectric main looper, so the tests' waits must
            // let that looper run for callbacks to arrive.
            BannerAdUnit(adUnit, selector, display, activity.applicationContext, appScope, Dispatchers.Main, telemetry)
        }
        // Each callback adds a fixed tag, and failures add the error after a colon, so the
        // assertions can compare whole event lists built the same way.
        unit.listener = object : BannerAdListener {
            override fun onBannerAdLoaded(adInfo: AdInfo) = log.add("loaded")
            override fun onBannerAdLoadFailed(loadError: LoadError) = log.add("loadFailed:$loadError")
            override fun onBannerAdShown(adInfo: AdInfo) = log.add("shown")
            override fun onBannerAdShowFailed(adInfo: AdInfo?, showError: ShowError) = log.add("showFailed:$showError")
            override fun onBannerAdClicked(adInfo: AdInfo) = log.add("clicked")
            override fun onBannerAdRevenue(adInfo: AdInfo) = log.add("revenue")
        }
    }

    @Suppress("DEPRECATION")
    @After
    fun tearDown() {
        // The hide comes first so the banner's reload and refresh timers stop before the graph is
        // closed; runFor(100) gives the hide's posted work time to finish.
        unit.hide()
        runFor(100)
        graph.close()
    }

    /**
     * Valid only while the unit's adView is an A11ModalHostView; otherwise the cast throws.
     */
    private val hostView get() = unit.adView as A11ModalHostView

    /**
     * Expects a fresh unit: it waits for exactly one "loaded" before showing, then for one "shown"
     * with one child in the host, and returns that child.
     */
    private fun loadAndShow(): View {
        unit.load(activity)
        waitUntil { log.count("loaded") == 1 }
        unit.show(activity)
        waitUntil { log.count("shown") == 1 && hostView.childCount == 1 }
        return hostView.getChildAt(0)
    }

    @Test
    fun bannerIsShownInItsHostViewAndReplacedByTheNextOneWhenItsTimeIsUp() {
        val first = loadAndShow()
        // The first shown view must be the exact view object of the first adapter created.
        assertSame((graph.adapters[0] as TestBannerAdapter).view, first)
        assertEquals(View.VISIBLE, hostView.visibility)

        // Reload after 1 s (ending): a second selection loads the next banner; refresh after 2 s
        // (completed): the next banner replaces the first in the host view.
        waitUntil(8_000) { hostView.childCount == 1 && hostView.getChildAt(0) !== first }
        // Exactly two adapters means one per selection: the first banner and its single
        // replacement.
        assertEquals(2, graph.adapters.size)
        assertSame((graph.adapters[1] as TestBannerAdapter).view, hostView.getChildAt(0))
        // The replaced banner's adapter releases its network resources.
        waitUntil { (graph.adapters[0] as TestBannerAdapter).cleanedUp }
        // Each banner reports loaded and then shown, so one full rotation gives two such pairs in
        // order.
        assertEquals(listOf("loaded", "shown", "loaded", "shown"), log.events)
        assertTrue(graph.telemetry.ids().containsAll(listOf("api-ad-load", "api-ad-loaded", "api-ad-show", "api-ad-shown-callback")))
    }

    @Test
    fun showBeforeLoadReportsNotReady() {
        unit.show(activity)
        waitUntil { log.events.isNotEmpty() }
        // A show with nothing loaded adds a single AD_NOT_READY failure and no child view.
        assertEquals(listOf("showFailed:${ShowError.AD_NOT_READY}"), log.events)
        assertEquals(0, hostView.childCount)
    }

    @Suppress("DEPRECATION")
    @Test
    fun hideWhileShowingEmptiesTheHostViewAndStopsTheRotation() {
        val first = loadAndShow()
        unit.hide()
        waitUntil { hostView.childCount == 0 }
        // Hiding also sets the host to GONE, not just empty.
        assertEquals(View.GONE, hostView.visibility)

        // The stopwatch is stopped: no reload or refresh follows after the banner's times.
        runFor(2_500)
        // Still one adapter after 2.5 s, which is past the 1 s reload and 2 s refresh times, so no
        // second selection ran.
        assertEquals(1, graph.adapters.size)
        assertEquals(listOf("loaded", "shown"), log.events)

        // Shown again, the same banner comes back: it was not used up by the hide.
        unit.show(activity)
        waitUntil { hostView.childCount == 1 }
        // The same view object returns, so the hide kept the loaded banner for reuse.
        assertSame(first, hostView.getChildAt(0))
    }
}
