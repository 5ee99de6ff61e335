/*
 * Tests the MREC ad unit, building a new test graph in each test because the two tests need
 * different adapter setups. build stores the graph, wires a base selector and an MREC display
 * controller into an MrecAdUnit, and attaches a logging listener. tearDown closes the field set by
 * build, so each test must call build before it ends. One test shows a test MREC in its host view
 * and closes it through the display controller. The other uses the external adapter factory with
 * no registered provider and expects the load to fail for lack of adapters.
 */
package com.elvelin.inventory.navidad.ads.mrec

import android.app.Activity
import android.view.View
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.inventory.navidad.adapters.external.ExternalAdAdapterFactory
import com.elvelin.inventory.navidad.ads.AdUnitTestGraph
import com.elvelin.inventory.navidad.ads.EventLog
import com.elvelin.inventory.navidad.ads.TestMrecAdapter
import com.elvelin.inventory.navidad.ads.TestNetwork
import com.elvelin.inventory.navidad.ads.mrec.core.MrecAdUnit
import com.elvelin.inventory.navidad.ads.util.adcontainer.AdContainerChoreographer
import com.elvelin.inventory.navidad.ads.waitUntil
import com.elvelin.inventory.navidad.core.common.running.ComponentRunningController
import com.elvelin.inventory.navidad.core.common.running.DisplayStateController
import com.elvelin.inventory.navidad.core.selection.BaseAdSelectorController
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.LoadError
import com.elvelin.sirius.api.MrecAdListener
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

/**
 * An MREC loads through selection and shows in its view through the MREC display controller. The
 * SDK's only MREC route is the external one (an AdProviderProxyFactory registered for the network),
 * so without such a registration the load ends without an ad.
 */
@RunWith(RobolectricTestRunner::class)
class MrecAdUnitTest {
    private lateinit var activity: Activity
    private lateinit var graph: AdUnitTestGraph
    private lateinit var display: MrecAdDisplayControllerImpl
    private lateinit var unit: MrecAdUnit
    private val network = TestNetwork()
    private val log = EventLog()

    @Before
    fun setUp() {
        // Only the activity is built here; the graph depends on the test and is created by build.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = graph.close()

    /**
     * Must run before any use of unit, display or graph, since all three are set here.
     */
    private fun build(graph: AdUnitTestGraph) {
        this.graph = graph
        unit = graph.run {
            val selector = BaseAdSelectorController(
                adAdapterRegistry, adSelectorRegistry, storage, taskExecutorService, appServices,
                ComponentRunningController(), appLifecycleProvider, adUnit, yieldOptimizerFactory,
            )
            // The choreographer fetches the view to place by asking the adapter for its provider
            // view through a callback.
            display = MrecAdDisplayControllerImpl(
                storage, adDisplayRegistry, { _, _ -> }, taskExecutorService, appServices,
                AdContainerChoreographer<MrecAdAdapter> { adapter, callback -> adapter.getProviderAdView(callback) },
                DisplayStateController(appLifecycleProvider), adUnit,
            )
            MrecAdUnit(adUnit, selector, display, activity.applicationContext, appScope, Dispatchers.Main, telemetry)
        }
        unit.listener = object : MrecAdListener {
            override fun onMrecAdLoaded(adInfo: AdInfo) = log.add("loaded")
            override fun onMrecAdLoadFailed(loadError: LoadError) = log.add("loadFailed:$loadError")
            override fun onMrecAdShown(adInfo: AdInfo) = log.add("shown")
            override fun onMrecAdShowFailed(adInfo: AdInfo?, showError: ShowError) = log.add("showFailed:$showError")
            override fun onMrecAdClicked(adInfo: AdInfo) = log.add("clicked")
            override fun onMrecAdRevenue(adInfo: AdInfo) = log.add("revenue")
        }
    }

    @Test
    fun mrecIsShownInItsViewAndClosed() {
        // Each graph-created adapter is a TestMrecAdapter backed by the shared test network.
        build(AdUnitTestGraph(activity, AdUnits(AdTypes.MREC, "Main_Mrec"), createAdapter = { context, services, dispatcher ->
            TestMrecAdapter(context, services, dispatcher, network)
        }))
        val hostView = unit.view as A11ModalHostView
        unit.load(activity)
        waitUntil { log.count("loaded") == 1 }
        unit.show(activity)
        waitUntil { log.count("shown") == 1 && hostView.childCount == 1 }
        val adapter = graph.adapters.single() as TestMrecAdapter
        // The host's only child is the view object of the single adapter.
        assertSame(adapter.view, hostView.getChildAt(0))

        // Closing the display controller directly closes the adapter, empties and hides the host
        // view and records "adp-ad-closed", but it adds no listener event, so the log keeps only
        // loaded and shown.
        display.close()
        assertTrue(adapter.closed)
        assertEquals(0, hostView.childCount)
        assertEquals(View.GONE, hostView.visibility)
        assertTrue("adp-ad-closed" in graph.telemetry.ids())
        assertEquals(listOf("loaded", "shown"), log.events)
    }

    @Test
    fun mrecOfAnExternalNetworkWithoutARegisteredProviderEndsWithoutAnAd() {
        // The default factory is the external one, and the configured network has no provider
        // registered, so the registry creates no adapter for this unit.
        build(AdUnitTestGraph(
            activity, AdUnits(AdTypes.MREC, "Main_Mrec"),
            adapterConfigJson = """{"aC": "ext-mrec", "fI": "default", "nI": "somenetwork"}""",
            defaultFactory = { services -> ExternalAdAdapterFactory(services) },
        ))
        unit.load(activity)
        waitUntil { log.events.isNotEmpty() }

        // With no adapter to load, the only callback is a load failure with MISSING_ADAPTERS.
        assertEquals(listOf("loadFailed:${LoadError.MISSING_ADAPTERS}"), log.events)
        assertTrue(graph.telemetry.ids().containsAll(listOf("api-ad-load", "api-ad-load-failed")))
    }
}
