/*
 * Builds applovin adapters through two real factories: ApplovinAdAdapterFactory for the DEFAULT
 * impl and ApplovinMediationFactory for the TM impl. It then drives them as the SDK would, calling
 * loadNewAd with a RequestContext and then showNewAd, or attaching the banner view instead. A
 * Recorder turns each callback into a string. awaitUntil, idle and pumpFor run the main looper
 * while the SDK's background work progresses. Fullscreen ads are found in Robolectric's latest
 * dialog and clicked by content description. One test runs a load inside a
 * DefaultAdSelectorProcessor on a worker thread to observe its timeout.
 */
package com.elvelin.inventory.navidad.adapters.applovin

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import com.applovin.impl.sdk.FullscreenAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.O7AdsNavidad
import com.elvelin.inventory.navidad.adapters.applovin.mediation.ApplovinMediationFactory
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.ads.banners.BannerAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterLoadCallback
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.FullpageAdAdapter
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.selection.processors.AdSelectorProcessor
import com.elvelin.inventory.navidad.core.selection.processors.DefaultAdSelectorProcessor
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.UserConsent
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * The applovin adapters, built by their real factories over the SDK's real services, loading and
 * showing through the stand-in applovin SDK (zone ids of 16 hex digits fill, others do not).
 */
@RunWith(RobolectricTestRunner::class)
class ApplovinAdaptersTest {
    /**
     * Kept so that a test can pause the activity and leave no activity in front.
     */
    private lateinit var controller: ActivityController<ComponentActivity>
    private lateinit var activity: Activity
    private lateinit var appServices: AppServices

    @Before
    fun setUp() {
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = controller.get()
        // The default services leave isChildDirected null. The consent test later builds a second
        // set with true.
        appServices = services(isChildDirected = null)
    }

    /**
     * Each call inits a new O7AdsNavidad with an empty static config and returns its services. The
     * consent test expects adapters built on the earlier services to become disabled after a later
     * call with true.
     */
    private fun services(isChildDirected: Boolean?): AppServices = O7AdsNavidad().run {
        init(activity.applicationContext, "test-app-key", isChildDirected, staticConfig = "{}")
        appServices
    }

    @Test
    fun interstitialLoadsShowsAndIsClickedAndClosed() {
        val adapter = adapter(AdTypes.INTERSTITIAL, zoneId = "a1b2c3d4e5f60001") as FullpageAdAdapter
        val events = Recorder()
        adapter.loadNewAd(events, activity, requestContext(adapter))
        awaitUntil(events, "loaded") { "loaded" in events.list }

        adapter.showNewAd(activity, events)
        idle()
        assertEquals(listOf("loaded", "shown"), events.list)
        // The ad view and then the close view are clicked inside the latest dialog, each found by
        // content description.
        fullscreen("ad").performClick()
        fullscreen("close").performClick()
        idle()
        // The click reports clicked and the close reports dismissed, in that order after shown.
        assertEquals(listOf("loaded", "shown", "clicked", "dismissed"), events.list)
    }

    @Test
    fun rewardedWatchedToTheEndCompletesBeforeItIsDismissed() {
        val adapter = adapter(AdTypes.REWARDED, zoneId = "a1b2c3d4e5f60002") as FullpageAdAdapter
        val events = Recorder()
        adapter.loadNewAd(events, activity, requestContext(adapter))
        awaitUntil(events, "loaded") { "loaded" in events.list }

        adapter.showNewAd(activity, events)
        idle()
        // Advancing the main looper by FullscreenAd.VIDEO_MILLIS plays the video to its end. That
        // is what reports completed before the close click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FullscreenAd.VIDEO_MILLIS))
        fullscreen("close").performClick()
        idle()
        assertEquals(listOf("loaded", "shown", "completed", "dismissed"), events.list)
    }

    @Test
    fun bannerLoadsAndIsShownAndClickedInItsView() {
        // Runs both impls in one loop, each with its own zone id. The assertions carry the impl
        // name so a failure says which one broke.
        for ((impl, zoneId) in listOf(AdAdapterFactoryImpls.DEFAULT to "a1b2c3d4e5f60003", AdAdapterFactoryImpls.TM to "a1b2c3d4e5f6000a")) {
            val adapter = adapter(AdTypes.BANNER, zoneId, impl) as BannerAdAdapter
            val events = Recorder()
            adapter.loadNewAd(events, activity, requestContext(adapter))
            awaitUntil(events, "$impl loaded") { "loaded" in events.list }

            // A banner is shown by attaching the view the adapter returns; no showNewAd call is
            // made.
            val view = adapter.getProviderAdView(events)!!
            // Attaching the view to the content is what makes shown appear after the idle.
            activity.addContentView(view, ViewGroup.LayoutParams(320, 50))
            idle()
            assertEquals("$impl", listOf("loaded", "shown"), events.list)
            view.find("ad")!!.performClick()
            idle()
            assertEquals("$impl", listOf("loaded", "shown", "clicked"), events.list)
        }
    }

    @Test
    fun noFillAndLoadTimeout() {
        // A zone the network has no campaign for answers no fill, through the direct and the MAX SDK.
        val direct = Recorder()
        // The DEFAULT impl goes straight to the SDK. The TM impl in the next load covers the
        // mediation path with an unknown unit id.
        adapter(AdTypes.INTERSTITIAL, zoneId = "no-such-zone").let { it.loadNewAd(direct, activity, requestContext(it)) }
        awaitUntil(direct, "no fill") { direct.list.isNotEmpty() }
        assertEquals(listOf("load-failed:NO_FILL"), direct.list)
        val max = Recorder()
        adapter(AdTypes.INTERSTITIAL, zoneId = "no-such-unit", impl = AdAdapterFactoryImpls.TM).let { it.loadNewAd(max, activity, requestContext(it)) }
        awaitUntil(max, "no fill") { max.list.isNotEmpty() }
        assertEquals(listOf("load-failed:NO_FILL"), max.list)

        // While a rewarded ad of the zone is on screen, a new load of the zone gets no answer, so
        // the selection's processor gives up on it after the adapter's load timeout.
        val zoneId = "a1b2c3d4e5f60004"
        // The rewarded ad shown here stays on screen for the rest of the test.
        showMaxRewarded(zoneId)
        // A 300 ms load timeout lets the processor give up quickly instead of after the 10-second
        // default.
        val waiting = adapter(AdTypes.REWARDED, zoneId, AdAdapterFactoryImpls.TM, loadTimeoutMillis = 300)
        assertEquals(AdSelectorProcessor.States.TIMEOUT, loadInProcessor(waiting))
    }

    @Test
    fun showFailures() {
        // The direct interstitial gives up its ad when it is displayed, so it cannot be shown twice.
        val adapter = adapter(AdTypes.INTERSTITIAL, zoneId = "a1b2c3d4e5f60005") as FullpageAdAdapter
        val events = Recorder()
        adapter.loadNewAd(events, activity, requestContext(adapter))
        awaitUntil(events, "loaded") { "loaded" in events.list }
        adapter.showNewAd(activity, events)
        idle()
        fullscreen("close").performClick()
        idle()
        val again = Recorder()
        // A second show on the same adapter, with no new load in between, reports only
        // AD_NOT_READY.
        adapter.showNewAd(activity, again)
        idle()
        assertEquals(listOf("show-failed:AD_NOT_READY"), again.list)

        // A MAX interstitial with no activity in front fails to display, reported as a show failure.
        val max = adapter(AdTypes.INTERSTITIAL, zoneId = "a1b2c3d4e5f60006", impl = AdAdapterFactoryImpls.TM) as FullpageAdAdapter
        val maxEvents = Recorder()
        max.loadNewAd(maxEvents, activity, requestContext(max))
        awaitUntil(maxEvents, "loaded") { "loaded" in maxEvents.list }
        controller.pause()
        max.showNewAd(activity, maxEvents)
        idle()
        // The failure is reported as UNKNOWN, and shown is never reported.
        assertEquals(listOf("loaded", "show-failed:UNKNOWN"), maxEvents.list)
    }

    @Test
    fun consentReachesTheSdkAndChildDirectedAppsDisableTheAdapters() {
        appServices.privacyService.setUserConsent(UserConsent(UserConsent.Jurisdiction.GDPR, consent = false))
        appServices.privacyService.setDoNotSell(true)
        val events = Recorder()
        // The test waits for this load before reading AppLovinPrivacySettings, so the settings are
        // checked after the adapter has handled a load.
        adapter(AdTypes.INTERSTITIAL, zoneId = "a1b2c3d4e5f60008").let { it.loadNewAd(events, activity, requestContext(it)) }
        awaitUntil(events, "loaded") { "loaded" in events.list }
        assertTrue(AppLovinPrivacySettings.isUserConsentSet(activity) && !AppLovinPrivacySettings.hasUserConsent(activity))
        assertTrue(AppLovinPrivacySettings.isDoNotSell(activity))
        // ibaStatus is expected to be false once consent has been refused.
        assertEquals(false, ApplovinIbaConfigurator.ibaStatus)

        // Six adapters in total: banner, interstitial and rewarded for each of the two impls.
        val adapters = listOf(AdAdapterFactoryImpls.DEFAULT, AdAdapterFactoryImpls.TM).flatMap { impl ->
            listOf(AdTypes.BANNER, AdTypes.INTERSTITIAL, AdTypes.REWARDED).map { type -> adapter(type, "a1b2c3d4e5f60007", impl) }
        }
        // The provider id serves as the failure message, so a failing assertion names the adapter.
        adapters.forEach { assertNull(it.adProviderId, it.disabled) }
        // A second init with isChildDirected true. After it, every adapter built before it is
        // expected to report CHILD_DIRECTED.
        services(isChildDirected = true)
        adapters.forEach { assertEquals(it.adProviderId, AdAdapter.DisableReason.CHILD_DIRECTED, it.disabled) }
    }

    @Test
    fun mediationRewardedLoadWaitsForTheSameZonesShownAdToClose() {
        val zoneId = "a1b2c3d4e5f60009"
        val shown = showMaxRewarded(zoneId)

        val next = adapter(AdTypes.REWARDED, zoneId, AdAdapterFactoryImpls.TM)
        val events = Recorder()
        next.loadNewAd(events, activity, requestContext(next))
        // With the zone's earlier ad still on screen, 300 ms of pumping must produce no callback
        // at all for the new load.
        pumpFor(Duration.ofMillis(300))
        assertTrue(events.list.isEmpty())

        // Closing the shown ad lets the waiting load finish, and the shown ad's recorder gets
        // dismissed.
        fullscreen("close").performClick()
        awaitUntil(events, "loaded") { "loaded" in events.list }
        assertEquals(listOf("loaded", "shown", "dismissed"), shown.list)
        assertEquals(listOf("loaded"), events.list)
    }

    /** Loads and shows a MAX rewarded ad of [zoneId], left on screen. */
    private fun showMaxRewarded(zoneId: String): Recorder {
        val adapter = adapter(AdTypes.REWARDED, zoneId, AdAdapterFactoryImpls.TM) as FullpageAdAdapter
        val events = Recorder()
        adapter.loadNewAd(events, activity, requestContext(adapter))
        awaitUntil(events, "loaded") { "loaded" in events.list }
        adapter.showNewAd(activity, events)
        idle()
        assertEquals(listOf("loaded", "shown"), events.list)
        return events
    }

    /** The context of one load in one selection pass, as the selection's processor makes it. */
    private fun requestContext(adapter: AdAdapter): RequestContext {
        val adUnit = adapter.creationContext.common.adUnit
        // Each call builds a new selection and storage for the adapter's ad unit.
        return RequestContext(0, selection(adUnit), 0, adUnit, false, null, true)
    }

    private fun selection(adUnit: AdUnits): SelectionContext {
        val storage = AdStorageController(adUnit)
        // The same storage instance goes into both the controller context and the selection
        // context.
        return SelectionContext(SelectorControllerContext(storage, adUnit, null, 1L), storage, adUnit.type)
    }

    /** Runs the adapter's load the way a selector does, in a DefaultAdSelectorProcessor off the main thread. */
    private fun loadInProcessor(adapter: AdAdapter): AdSelectorProcessor.States {
        val adUnit = adapter.creationContext.common.adUnit
        val selection = selection(adUnit)
        // The selection built just above carries the storage, so checkNotNull only unwraps it.
        val storage = checkNotNull(selection.adStorageController)
        val processor = DefaultAdSelectorProcessor(adapter, adUnit, storage, appServices.taskExecutorService)
        var state: AdSelectorProcessor.States? = null
        // load blocks until it has a result, so it runs on a worker thread. Meanwhile this thread
        // keeps idling the main looper that the adapter's callbacks need.
        val worker = thread { state = processor.load(selection, null, activity, 0, null, null, null, null) }
        val deadline = System.currentTimeMillis() + 5_000
        // Stops at whichever comes first: the worker finishing or a 5-second deadline.
        while (worker.isAlive && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(5)
        }
        worker.join(100)
        // If the worker is still running after the deadline and the short join, state is still
        // null and the test fails here.
        return checkNotNull(state) { "the processor did not finish" }
    }

    private fun adapter(
        type: AdTypes,
        zoneId: String,
        impl: AdAdapterFactoryImpls = AdAdapterFactoryImpls.DEFAULT,
        services: AppServices = appServices,
        loadTimeoutMillis: Long = 10_000,
    ): AdAdapter {
        // One payload object is shared by the common context and the RTB context.
        val payload = RtbAdapterPayload()
        // adProviderId includes the impl and type id, so each adapter gets its own name in failure
        // messages. The placements hold the sdk key and the zone id.
        val common = AdapterCreationContext.Common(
            adUnit = AdUnits(type, "${type.id}-unit"), sdkId = "applovin", adProviderId = "applovin-${impl.name}-${type.id}",
            adNetworkName = "applovin", factoryImpl = impl, factoryImplId = impl.name, adAdapterType = null,
            adapterLoadTimeoutMillis = loadTimeoutMillis, score = null, fallbackRevenuePartner = null,
            expectedCPM = null, valuationMethod = null, adapterFilters = emptyList(),
            placements = mapOf("sdkKey" to SDK_KEY, "zoneId" to zoneId), payload = payload, isIba = true,
        )
        val rtb = AdapterCreationContext.Rtb(payload, null)
        // Banners use the Banner context, which adds a size and two durations; every other type
        // uses the plain context.
        val context = if (type == AdTypes.BANNER) {
            AdapterCreationContext.Banner(common, rtb, A11BannerAdSize.Standard, 30_000, 60_000)
        } else {
            AdapterCreationContext(common, rtb)
        }
        // TM selects the mediation factory; every other impl goes to the direct factory.
        val factory = if (impl == AdAdapterFactoryImpls.TM) ApplovinMediationFactory(services) else ApplovinAdAdapterFactory(services)
        // A null adapter from the factory fails the test with the impl and type named.
        return checkNotNull(factory.createAdapter(context)) { "no $impl adapter for $type" }
    }

    /**
     * Runs only what is due now on the main looper, without moving its clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main thread and the adapters' background coroutines run for [duration]. */
    private fun pumpFor(duration: Duration) {
        // Real time passes here, giving background coroutines time to run. idle alone would not
        // advance the main looper's clock.
        val end = System.currentTimeMillis() + duration.toMillis()
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(5)
        }
    }

    private fun awaitUntil(events: Recorder, what: String, condition: () -> Boolean) {
        // A 5-second real-time limit. On timeout the failure message lists the events received so
        // far.
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "no $what; events: ${events.list}" }
            idle()
            Thread.sleep(5)
        }
    }

    /** A view of the fullscreen ad on screen, by its content description. */
    private fun fullscreen(description: String): View =
        checkNotNull(ShadowDialog.getLatestDialog()?.window?.decorView?.find(description)) { "no $description view" }

    /**
     * Depth-first search by content description. It checks this view first, then returns the first
     * match among its children.
     */
    private fun View.find(description: String): View? {
        if (contentDescription == description) return this
        if (this !is ViewGroup) return null
        return (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(description) }
    }

    /** The load and show events an adapter reports, as the ad unit and display controller get them. */
    private class Recorder : AdAdapterLoadCallback, AdAdapterShowCallback {
        /**
         * A thread-safe list, because callbacks can come from SDK threads while the test thread
         * reads it.
         */
        val list = CopyOnWriteArrayList<String>()

        override fun adLoaded(adAdapter: AdAdapter) { list += "loaded" }
        override fun adLoadFailed(adAdapter: AdAdapter, adAdapterLoadErrors: AdAdapterLoadErrors?) { list += "load-failed:$adAdapterLoadErrors" }
        override fun adShown(adAdapter: AdAdapter) { list += "shown" }
        override fun adShowFailed(adAdapter: AdAdapter?, error: SiriusError) { list += "show-failed:${error.code}" }
        override fun adDismissed(adAdapter: AdAdapter) { list += "dismissed" }
        override fun adCompleted(adAdapter: AdAdapter) { list += "completed" }
        override fun adClicked(adAdapter: AdAdapter) { list += "clicked" }
        /**
         * Expand, collapse and revenue are not recorded, so they never appear in any assertion.
         */
        override fun onAdExpanded(adAdapter: AdAdapter) {}
        override fun onAdCollapsed(adAdapter: AdAdapter) {}
        override fun onRevenue(adAdapter: AdAdapter, adInfo: AdInfo?) {}
    }

    private companion object {
        const val SDK_KEY = "stand-in-sdk-key"
    }
}
