/*
 * Tests the rewarded ad unit: setup joins the rewarded selector and a full-page display controller
 * from the test graph into a RewardedAdUnit and logs each listener callback as a string. The
 * single test loads and shows an ad, then drives completion and dismissal through the adapter. It
 * checks that the reward callback falls between shown and closed, and that the reward telemetry
 * event was recorded.
 */
package com.elvelin.inventory.navidad.ads.rewarded

import android.app.Activity
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.ads.AdUnitTestGraph
import com.elvelin.inventory.navidad.ads.EventLog
import com.elvelin.inventory.navidad.ads.TestNetwork
import com.elvelin.inventory.navidad.ads.TestRewardedAdapter
import com.elvelin.inventory.navidad.ads.rewarded.core.RewardedAdSelectorController
import com.elvelin.inventory.navidad.ads.rewarded.core.RewardedAdUnit
import com.elvelin.inventory.navidad.ads.waitUntil
import com.elvelin.inventory.navidad.core.common.running.ComponentRunningController
import com.elvelin.inventory.navidad.core.display.FullpageAdDisplayControllerImpl
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.LoadError
import com.elvelin.sirius.api.RewardedAdListener
import com.elvelin.sirius.api.ShowError
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A rewarded ad loads through selection, shows full page and pays the reward its adapter reports. */
@RunWith(RobolectricTestRunner::class)
class RewardedAdUnitTest {
    private lateinit var activity: Activity
    private lateinit var graph: AdUnitTestGraph
    private lateinit var unit: RewardedAdUnit
    private val network = TestNetwork()
    private val log = EventLog()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        graph = AdUnitTestGraph(activity, AdUnits(AdTypes.REWARDED, "Main_Rewarded"), createAdapter = { context, services, dispatcher ->
            TestRewardedAdapter(context, services, dispatcher, network)
        })
        unit = graph.run {
            // The rewarded unit uses its own selector class rather than the base selector used for
            // interstitials.
            val selector = RewardedAdSelectorController(
                adAdapterRegistry, adSelectorRegistry, storage, taskExecutorService, appServices,
                ComponentRunningController(), appLifecycleProvider, adUnit, yieldOptimizerFactory,
            )
            // The same full-page display controller class as the interstitial unit shows rewarded
            // ads.
            val display = FullpageAdDisplayControllerImpl(adDisplayRegistry, { _, _ -> }, taskExecutorService, appServices, adUnit)
            RewardedAdUnit(adUnit, selector, display, appScope, Dispatchers.Main, telemetry)
        }
        unit.listener = object : RewardedAdListener {
            override fun onRewardedAdLoaded(adInfo: AdInfo) = log.add("loaded")
            override fun onRewardedAdLoadFailed(loadError: LoadError) = log.add("loadFailed:$loadError")
            override fun onRewardedAdShown(adInfo: AdInfo) = log.add("shown")
            override fun onRewardedAdShowFailed(adInfo: AdInfo?, showError: ShowError) = log.add("showFailed:$showError")
            override fun onRewardedAdClicked(adInfo: AdInfo) = log.add("clicked")
            override fun onRewardedAdRewardEarned(adInfo: AdInfo) = log.add("reward")
            override fun onRewardedAdClosed(adInfo: AdInfo) = log.add("closed")
            override fun onRewardedAdRevenue(adInfo: AdInfo) = log.add("revenue")
        }
    }

    @After
    fun tearDown() = graph.close()

    @Test
    fun rewardedAdIsShownAndPaysTheRewardBeforeItCloses() {
        unit.load(activity)
        waitUntil { log.count("loaded") == 1 }
        unit.show(activity)
        waitUntil { log.count("shown") == 1 }

        // single() also asserts that the load created exactly one adapter.
        val adapter = graph.adapters.single() as TestRewardedAdapter
        // Completion is reported before dismissal, so the reward is earned while the ad is still
        // open.
        adapter.invokeAdCompleted()
        adapter.invokeAdDismissed(true)
        waitUntil { log.count("closed") == 1 }

        // Reward comes before closed because completion was reported before dismissal.
        assertEquals(listOf("loaded", "shown", "reward", "closed"), log.events)
        // Telemetry records the reward separately from the listener's callback.
        assertTrue("api-reward-earned" in graph.telemetry.ids())
    }
}
