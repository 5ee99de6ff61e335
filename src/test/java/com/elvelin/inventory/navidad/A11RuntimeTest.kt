/*
 * Drives A11Runtime end to end under Robolectric against two local HTTP servers, one serving the
 * inventory config and one answering bids. Each listener callback is recorded as a string in
 * events. The await helper then idles the main looper until the expected string appears, which
 * gives the SDK's background threads and the servers time to run. Full-page ads are followed into
 * the activity the SDK starts, and their WebView page load is finished by hand so the shown and
 * closed callbacks can fire. The later tests cover init's refusals, host and app-key failures, and
 * which settings are replayed or ignored around init.
 */
package com.elvelin.inventory.navidad

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.startup.InitializationProvider
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullscreenRendererActivity
import com.elvelin.inventory.renderer.internal.mraid.js.MraidInboundInterface
import com.elvelin.inventory.renderer.internal.vast.fullscreen.VastFullscreenRendererActivity
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BannerAdListener
import com.elvelin.sirius.api.InterstitialAdListener
import com.elvelin.sirius.api.LoadError
import com.elvelin.sirius.api.MrecAdListener
import com.elvelin.sirius.api.RewardedAdListener
import com.elvelin.sirius.api.ShowError
import com.elvelin.sirius.api.UserConsent
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.config.ConfigStandInServer
import standin.rtb.RtbStandInServer

/**
 * The SDK's public jobs as an app calls them (A11 is one A11Runtime): init from the config server
 * or a static config, the privacy and signal setters, the four ad formats, and the checks init and
 * the getters make.
 */
@RunWith(RobolectricTestRunner::class)
class A11RuntimeTest {
    /**
     * Started anew for every test in setUp and closed in tearDown. Its bid URL is written into
     * every config the runtime gets.
     */
    private lateinit var rtb: RtbStandInServer
    private lateinit var activity: ComponentActivity
    /**
     * Each callback appends one string, so the assertions compare the exact order of callbacks.
     */
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        // The RTB server has to be running before any config is built, because staticConfig and
        // ConfigStandInServer.start both read its bid URL.
        rtb = RtbStandInServer.start()
        // As Android does at app start: the process lifecycle the SDK waits on to load.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dorderen.icescreamunited.androidx-startup")
        // This one activity supplies the application for init and is the activity the SDK starts
        // ad screens from.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = rtb.close()

    /** The config the stand-in serves, given to init as a static config. */
    private fun staticConfig() =
        File("stubs/standin/config/inventory-config.json").readText().replace("\${rtbServerUrl}", rtb.bidUrl())

    /**
     * Defaults to a fresh runtime but also takes an existing one, so a test can call setters on
     * the runtime before init.
     */
    private fun initStatic(runtime: A11Runtime = A11Runtime()) =
        runtime.apply { init(activity.application, ConfigStandInServer.APP_KEY, staticConfig()) }

    /** Idles the main looper until [done], while the SDK's and the servers' threads work. */
    private fun await(what: String, done: () -> Boolean) {
        // A 15-second wall-clock limit. On timeout the failure message lists the events seen so
        // far.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no $what: $events" }
            // Sleeping lets the real threads make progress. Idling the main looper for 100 ms of
            // virtual time then runs what they posted, along with any delayed main-thread work.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * Shared through loadInterstitial. The revenue callback records nothing, so it never appears
     * in events.
     */
    private val interstitialListener = object : InterstitialAdListener {
        override fun onInterstitialAdLoaded(adInfo: AdInfo) { events += "loaded:${adInfo.adNetworkName}" }
        override fun onInterstitialAdLoadFailed(loadError: LoadError) { events += "loadFailed:$loadError" }
        override fun onInterstitialAdShown(adInfo: AdInfo) { events += "shown" }
        override fun onInterstitialAdShowFailed(adInfo: AdInfo?, showError: ShowError) { events += "showFailed:$showError" }
        override fun onInterstitialAdClicked(adInfo: AdInfo) { events += "clicked" }
        override fun onInterstitialAdClosed(adInfo: AdInfo) { events += "closed" }
        override fun onInterstitialAdRevenue(adInfo: AdInfo) {}
    }

    /**
     * Returns the ad after the first load callback of either kind, success or failure. The
     * caller's assertion then decides which one was expected.
     */
    private fun loadInterstitial(runtime: A11Runtime, adUnitId: String = "Main_Interstitial") =
        runtime.getInterstitialAd(adUnitId).apply {
            listener = interstitialListener
            load(activity)
            await("load") { events.isNotEmpty() }
        }

    /** The screen the SDK starts for a full-page ad. */
    private fun startedScreen(): Intent {
        var started: Intent? = null
        // nextStartedActivity is consumed as it is read, so the lambda stores the first non-null
        // intent for the return below.
        await("ad screen") { started = shadowOf(activity).nextStartedActivity; started != null }
        return started!!
    }

    private fun pageFinished(webView: WebView) {
        // Robolectric loads no real page, so onPageFinished is called on the WebView's client
        // directly. The idle afterwards runs the main-thread work that call posts before the
        // caller starts waiting.
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/")
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun findWebView(group: ViewGroup): WebView? {
        // Depth-first search that returns the first WebView in child order, or null if there is
        // none.
        for (i in 0 until group.childCount) {
            when (val child = group.getChildAt(i)) {
                is WebView -> return child
                is ViewGroup -> findWebView(child)?.let { return it }
            }
        }
        return null
    }

    @Test
    fun initWithTheHostUrlFetchesTheConfigAndAnInterstitialIsShown() {
        // use closes the config server when the block ends, pass or fail.
        ConfigStandInServer.start(rtb.bidUrl()).use {
            val runtime = A11Runtime().apply {
                // Passing a host list makes init fetch the config from that host, using the app
                // key the config server expects.
                init(activity.application, ConfigStandInServer.APP_KEY, listOf(ConfigStandInServer.HOST_URL))
            }
            val ad = loadInterstitial(runtime)
            assertEquals(listOf("loaded:rtb"), events)

            ad.show(activity)
            val started = startedScreen()
            assertEquals(MraidFullscreenRendererActivity::class.java.name, started.component?.className)
            // Replays the started intent into a real activity so the renderer builds its views,
            // including the WebView looked up below.
            val screen = Robolectric.buildActivity(MraidFullscreenRendererActivity::class.java, started).setup().get()
            // The shown callback comes only after the page has finished, so without this the next
            // wait would time out.
            pageFinished(screen.findViewById<WebView>(9999))
            await("shown") { "shown" in events }
            (shadowOf(screen.findViewById<WebView>(9999)).getJavascriptInterface("AndroidMraidInterface")
                as MraidInboundInterface).close()
            await("closed") { "closed" in events }
            // Nothing is clicked, so the full sequence is exactly these three entries.
            assertEquals(listOf("loaded:rtb", "shown", "closed"), events)
        }
    }

    @Test
    fun initWithAStaticConfigAndARewardedAdEarnsItsReward() {
        // No server is started here: the static config already carries the RTB bid URL, so no
        // config fetch is needed.
        val ad = initStatic().getRewardedAd("Main_Rewarded")
        ad.listener = object : RewardedAdListener {
            override fun onRewardedAdLoaded(adInfo: AdInfo) { events += "loaded:${adInfo.adNetworkName}" }
            override fun onRewardedAdLoadFailed(loadError: LoadError) { events += "loadFailed:$loadError" }
            override fun onRewardedAdShown(adInfo: AdInfo) { events += "shown" }
            override fun onRewardedAdShowFailed(adInfo: AdInfo?, showError: ShowError) { events += "showFailed:$showError" }
            override fun onRewardedAdClicked(adInfo: AdInfo) { events += "clicked" }
            override fun onRewardedAdRewardEarned(adInfo: AdInfo) { events += "reward" }
            override fun onRewardedAdClosed(adInfo: AdInfo) { events += "closed" }
            override fun onRewardedAdRevenue(adInfo: AdInfo) {}
        }
        ad.load(activity)
        await("load") { events.isNotEmpty() }
        assertEquals(listOf("loaded:rtb"), events)

        ad.show(activity)
        val started = startedScreen()
        assertEquals(VastFullscreenRendererActivity::class.java.name, started.component?.className)
        // Setting up the video screen is enough for shown and reward to arrive. Nothing closes it,
        // so closed is not expected.
        Robolectric.buildActivity(VastFullscreenRendererActivity::class.java, started).setup()
        await("reward") { "reward" in events }
        assertEquals(listOf("loaded:rtb", "shown", "reward"), events)
    }

    @Test
    fun aBannerIsShownInItsView() {
        val ad = initStatic().getBannerAd("Main_Banner")
        ad.listener = object : BannerAdListener {
            override fun onBannerAdLoaded(adInfo: AdInfo) { events += "loaded:${adInfo.adNetworkName}" }
            override fun onBannerAdLoadFailed(loadError: LoadError) { events += "loadFailed:$loadError" }
            override fun onBannerAdShown(adInfo: AdInfo) { events += "shown" }
            override fun onBannerAdShowFailed(adInfo: AdInfo?, showError: ShowError) { events += "showFailed:$showError" }
            override fun onBannerAdClicked(adInfo: AdInfo) { events += "clicked" }
            override fun onBannerAdRevenue(adInfo: AdInfo) {}
        }
        // The banner view is placed in the activity's content before load. The later show adds a
        // WebView inside it, which findWebView then searches for.
        activity.setContentView(FrameLayout(activity).apply { addView(ad.adView) })
        ad.load(activity)
        await("load") { events.isNotEmpty() }
        assertEquals(listOf("loaded:rtb"), events)

        ad.show(activity)
        // The WebView appears only some time after show, so the test polls for it before finishing
        // its page by hand.
        await("banner view") { findWebView(ad.adView as ViewGroup) != null }
        pageFinished(findWebView(ad.adView as ViewGroup)!!)
        await("shown") { "shown" in events }
    }

    @Test
    fun anMrecIsSelectedForButNoAdapterServesMrecs() {
        val ad = initStatic().getMrecAd("Main_Mrec")
        ad.listener = object : MrecAdListener {
            override fun onMrecAdLoaded(adInfo: AdInfo) { events += "loaded:${adInfo.adNetworkName}" }
            override fun onMrecAdLoadFailed(loadError: LoadError) { events += "loadFailed:$loadError" }
            override fun onMrecAdShown(adInfo: AdInfo) { events += "shown" }
            override fun onMrecAdShowFailed(adInfo: AdInfo?, showError: ShowError) { events += "showFailed:$showError" }
            override fun onMrecAdClicked(adInfo: AdInfo) { events += "clicked" }
            override fun onMrecAdRevenue(adInfo: AdInfo) {}
        }
        activity.setContentView(FrameLayout(activity).apply { addView(ad.view) })
        ad.load(activity)
        await("load") { events.isNotEmpty() }
        // Neither applovin nor RTB has an MREC adapter, and no external MREC network is registered.
        assertEquals(listOf("loadFailed:${LoadError.MISSING_ADAPTERS}"), events)
    }

    @Test
    fun privacySignalsAndTestAdsSetBeforeInitAreReplayedAtInitAndLaterOnesGoStraightThrough() {
        // The O7AdsNavidad is created here and handed to the runtime, so the test can read its
        // appServices after init.
        val navidad = O7AdsNavidad()
        val runtime = A11Runtime(navidad)
        val consent = UserConsent(UserConsent.Jurisdiction.GDPR, consent = true)
        // Every setter up to setTestAds runs before init. The assertions after init check that
        // each value reached its service.
        runtime.privacy.setUserConsent(consent)
        runtime.privacy.setDoNotSell(true)
        runtime.privacy.setChildDirected(true)
        runtime.publisherProvidedSignals.setUserId("user-1")
        runtime.publisherProvidedSignals.setInstalledApps(listOf("com.example.game"))
        runtime.publisherProvidedSignals.setPaidUser(true)
        runtime.setTestAds(true)
        initStatic(runtime)

        val privacy = navidad.appServices.privacyService
        val signals = navidad.appServices.publisherProvidedSignalsContext
        assertEquals(consent, privacy.getUserConsent().value)
        assertEquals(true, privacy.getDoNotSell().value)
        assertEquals(true, privacy.isChildDirected)
        assertEquals("user-1", signals.getUserId().value)
        assertEquals(listOf("com.example.game"), signals.getInstalledApps().value)
        assertEquals(true, signals.isPaidUser().value)
        assertTrue(navidad.appServices.developmentModeService.showTestAds)
        navidad.appServices.developmentModeService.setTestAds(false)

        // After init, these setters reach the services directly, with no further init needed.
        runtime.publisherProvidedSignals.setUserId("user-2")
        runtime.privacy.setDoNotSell(false)
        runtime.privacy.setChildDirected(false)
        assertEquals("user-2", signals.getUserId().value)
        assertEquals(false, privacy.getDoNotSell().value)
        // Child-directed is fixed at init.
        assertEquals(true, privacy.isChildDirected)
    }

    @Test
    fun noAdBeforeASuccessfulInit() {
        val runtime = A11Runtime()
        // Each ad getter throws IllegalStateException until an init has succeeded.
        assertThrows(IllegalStateException::class.java) { runtime.getInterstitialAd("Main_Interstitial") }
        // An empty host list and an empty static config are refused, and the runtime stays uninitialized.
        runtime.init(activity.application, ConfigStandInServer.APP_KEY, emptyList<String>())
        assertThrows(IllegalStateException::class.java) { runtime.getRewardedAd("Main_Rewarded") }
        runtime.init(activity.application, ConfigStandInServer.APP_KEY, "")
        assertThrows(IllegalStateException::class.java) { runtime.getBannerAd("Main_Banner") }
        // A valid init afterwards still succeeds.
        initStatic(runtime)
        // The check is that this call does not throw after a successful init.
        runtime.getMrecAd("Main_Mrec")
    }

    @Test
    fun whenEveryHostUrlIsRejectedInitCompletesAndLoadsFailWithInvalidHostUrl() {
        val runtime = A11Runtime().apply {
            // Neither entry is an https URL, so HostProvider accepts none. init still completes,
            // and the failure appears only when an ad loads.
            init(activity.application, ConfigStandInServer.APP_KEY, listOf("http://config.drateno.sirius.elvelin.io", "not a url"))
        }
        loadInterstitial(runtime)
        // The failure arrives through the listener as INVALID_HOST_URL; getInterstitialAd itself
        // does not throw.
        assertEquals(listOf("loadFailed:${LoadError.INVALID_HOST_URL}"), events)
    }

    @Test
    fun aWrongAppKeyFailsLoadsWithWrongAppKey() {
        ConfigStandInServer.start(rtb.bidUrl()).use {
            val runtime = A11Runtime().apply {
                // Uses an app key other than ConfigStandInServer.APP_KEY with the same host. The
                // load then ends with WRONG_APP_KEY instead of an ad.
                init(activity.application, "some-other-app", listOf(ConfigStandInServer.HOST_URL))
            }
            loadInterstitial(runtime)
            assertEquals(listOf("loadFailed:${LoadError.WRONG_APP_KEY}"), events)
        }
    }

    @Test
    fun aSecondInitAndSetTestAdsAfterInitAreIgnored() {
        val navidad = O7AdsNavidad()
        val runtime = A11Runtime(navidad)
        // A thread-safe list, because logs can arrive from SDK threads while the test thread reads
        // it.
        val logs = java.util.concurrent.CopyOnWriteArrayList<String>()
        runtime.addLogger { _, message -> logs += message }
        initStatic(runtime)

        // The second init neither fetches (there is no server) nor replaces the static config.
        runtime.init(activity.application, "another-app", listOf(ConfigStandInServer.HOST_URL))
        // Log messages are matched by prefix only.
        assertTrue(logs.any { it.startsWith("init() ignored: already initialized") })
        loadInterstitial(runtime)
        // The ad still comes from the RTB setup in the first init's static config, which shows
        // that config is still in force.
        assertEquals(listOf("loaded:rtb"), events)

        val development = navidad.appServices.developmentModeService
        val testAds = development.showTestAds
        // Requesting the opposite of the current value keeps the check independent of the config's
        // default.
        runtime.setTestAds(!testAds)
        assertEquals(testAds, development.showTestAds)
        assertTrue(logs.any { it.startsWith("setTestAds(${!testAds}) ignored") })
    }
}
