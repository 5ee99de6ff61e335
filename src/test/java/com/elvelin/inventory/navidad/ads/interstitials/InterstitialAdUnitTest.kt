/*
 * Tests the interstitial ad unit: setup joins a selection controller and a full-page display
 * controller from the test graph into an InterstitialAdUnit, and logs each listener callback as a
 * string. One test runs load, show, a dismissal simulated through the adapter and a second show
 * that finds the ad used up. The other fails one show on the test network and checks that the
 * display controller's retry asks its lifecycle listener once and reports the network's error. The
 * display controller is kept in a field so that test can swap its lifecycle listener after setup.
 */
package com.elvelin.inventory.navidad.ads.interstitials

import android.app.Activity
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.ads.AdUnitTestGraph
import com.elvelin.inventory.navidad.ads.EventLog
import com.elvelin.inventory.navidad.ads.TestInterstitialAdapter
import com.elvelin.inventory.navidad.ads.TestNetwork
import com.elvelin.inventory.navidad.ads.interstitials.core.InterstitialAdUnit
import com.elvelin.inventory.navidad.ads.runFor
import com.elvelin.inventory.navidad.ads.waitUntil
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.common.running.ComponentRunningController
import com.elvelin.inventory.navidad.core.display.AdShowLifecycleListener
import com.elvelin.inventory.navidad.core.display.FullpageAdDisplayControllerImpl
import com.elvelin.inventory.navidad.core.selection.BaseAdSelectorController
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.InterstitialAdListener
import com.elvelin.sirius.api.LoadError
import com.elvelin.sirius.api.ShowError
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** An interstitial loads through selection and shows through the full-page display controller. */
@RunWith(RobolectricTestRunner::class)
class InterstitialAdUnitTest {
    private lateinit var activity: Activity
    private lateinit var graph: AdUnitTestGraph
    /**
     * Held separately from the unit so a test can replace adShowLifecycleListener before calling
     * show.
     */
    private lateinit var display: FullpageAdDisplayControllerImpl
    private lateinit var unit: InterstitialAdUnit
    private val network = TestNetwork()
    private val log = EventLog()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        graph = AdUnitTestGraph(activity, AdUnits(AdTypes.INTERSTITIAL, "Main_Interstitial"), createAdapter = { context, services, dispatcher ->
            TestInterstitialAdapter(context, services, dispatcher, network)
        })
        unit = graph.run {
            // The plain base selector is used here, unlike the banner and rewarded units, which
            // have their own selector classes.
            val selector = BaseAdSelectorController(
                adAdapterRegistry, adSelectorRegistry, storage, taskExecutorService, appServices,
                ComponentRunningController(), appLifecycleProvider, adUnit, yieldOptimizerFactory,
            )
            display = FullpageAdDisplayControllerImpl(adDisplayRegistry, { _, _ -> }, taskExecutorService, appServices, adUnit)
            InterstitialAdUnit(adUnit, selector, display, appScope, Dispatchers.Main, telemetry)
        }
        unit.listener = object : InterstitialAdListener {
            override fun onInterstitialAdLoaded(adInfo: AdInfo) = log.add("loaded")
            override fun onInterstitialAdLoadFailed(loadError: LoadError) = log.add("loadFailed:$loadError")
            override fun onInterstitialAdShown(adInfo: AdInfo) = log.add("shown")
            override fun onInterstitialAdShowFailed(adInfo: AdInfo?, showError: ShowError) = log.add("showFailed:$showError")
            override fun onInterstitialAdClicked(adInfo: AdInfo) = log.add("clicked")
            override fun onInterstitialAdClosed(adInfo: AdInfo) = log.add("closed")
            override fun onInterstitialAdRevenue(adInfo: AdInfo) = log.add("revenue")
        }
    }

    @After
    fun tearDown() = graph.close()

    /**
     * Waits for exactly one "loaded", so it must be called only once per test.
     */
    private fun load() {
        unit.load(activity)
        waitUntil { log.count("loaded") == 1 }
    }

    @Test
    fun interstitialIsShownAndDismissedAndThenUsedUp() {
        load()
        unit.show(activity)
        waitUntil { log.count("shown") == 1 }

        (graph.adapters.single() as BaseAdAdapter).invokeAdDismissed(true)
        // The dismissal is driven through the only adapter the graph created (single() throws if
        // there is not exactly one), and the unit then reports closed.
        waitUntil { log.count("closed") == 1 }
        assertEquals(listOf("loaded", "shown", "closed"), log.events)

        // The shown ad is used up: showing again finds nothing to show.
        unit.show(activity)
        // The second show adds exactly one failure event, after the three events checked above.
        waitUntil { log.count("showFailed") == 1 }
        assertEquals("showFailed:${ShowError.AD_NOT_READY}", log.events.last())
    }

    @Test
    fun failedShowIsRetriedOnceAndTheNetworkErrorReported() {
        // Counts how often the display controller asks whether to retry after a failed show.
        var retriesAsked = 0
        load()
        // A lifecycle listener that allows the retry (the selection allows it only under a yield
        // optimizer, which keeps further ads ready).
        display.adShowLifecycleListener = object : AdShowLifecycleListener {
            // Answering true through onProcessed lets the display controller try another stored
            // ad.
            override fun onAdShowFailed(adProviderId: String, onProcessed: (Boolean) -> Unit) {
                retriesAsked++
                onProcessed(true)
            }
        }
        // Makes the test network fail the next show; the error expected below is AD_EXPIRED.
        network.failingShows = 1

        unit.show(activity)
        waitUntil { log.count("showFailed") == 1 }
        // Extra time after the first failure lets any second report from the retry reach the log
        // before it is checked.
        runFor(300)

        // The retry finds no other stored ad, so the network's error is reported once, not AD_NOT_READY.
        assertEquals(1, retriesAsked)
        // Only the network's failure is reported; the retry adds no AD_NOT_READY entry.
        assertEquals(listOf("loaded", "showFailed:${ShowError.AD_EXPIRED}"), log.events)
    }
}
