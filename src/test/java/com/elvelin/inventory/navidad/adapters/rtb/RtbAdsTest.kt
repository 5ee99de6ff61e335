/*
 * Runs the SDK end to end under Robolectric against the server started in setUp. Each test builds
 * a runtime from a JSON config that points its RTB adapters at that server, loads and shows an ad
 * through the public API, and checks the listener events together with what the server recorded.
 * The server keeps its bid requests, win/loss notifications and tracking pings, and the tests read
 * them back to check request fields and which bid won. The SDK and the server work on other
 * threads, so every wait goes through await, which alternates real sleeps with idling the main
 * looper. setUp must run before config() is built because the config embeds the server's bid URL.
 */
package com.elvelin.inventory.navidad.adapters.rtb

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.preference.PreferenceManager
import androidx.startup.InitializationProvider
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.A11Runtime
import com.elvelin.inventory.navidad.O7AdsNavidad
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbFetcher
import com.elvelin.inventory.navidad.adapters.rtb.communication.payloadprovider.RtbParameterProvider
import com.elvelin.inventory.navidad.adapters.rtb.creative.CreativeSizesUtils
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullscreenRendererActivity
import com.elvelin.inventory.renderer.internal.mraid.js.MraidInboundInterface
import com.elvelin.inventory.renderer.internal.vast.fullscreen.VastFullscreenRendererActivity
import com.elvelin.sirius.api.AdImpressionValue
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BannerAdListener
import com.elvelin.sirius.api.InterstitialAdListener
import com.elvelin.sirius.api.LoadError
import com.elvelin.sirius.api.RewardedAdListener
import com.elvelin.sirius.api.ShowError
import com.elvelin.sirius.api.UserConsent
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.rtb.RtbStandInServer

/**
 * Banner, interstitial and rewarded ads bid for at the RTB stand-in, loaded and shown through the
 * public API, the selectors, the RTB adapters and the renderers.
 */
@RunWith(RobolectricTestRunner::class)
class RtbAdsTest {
    /**
     * Started fresh for every test in setUp and closed in tearDown; config() reads its bidUrl, so
     * the server must exist first.
     */
    private lateinit var server: RtbStandInServer
    private lateinit var activity: ComponentActivity
    /**
     * Listener callbacks in arrival order, such as "loaded" or "loadFailed:<error>". Tests compare
     * the whole list, so any extra or missing callback fails them.
     */
    private val events = mutableListOf<String>()
    /**
     * Volatile, so a write made by the revenue callback on another thread is visible to the
     * polling test thread.
     */
    @Volatile private var revenue: AdImpressionValue? = null

    @Before
    fun setUp() {
        server = RtbStandInServer.start()
        // Starts ProcessLifecycleOwner, which tells the SDK that the app is in the foreground.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dorderen.icescreamunited.androidx-startup")
        // A fully set-up activity is the context for load and show, and also the parent whose
        // started activities the fullscreen tests inspect.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.close()

    /** Two header-bidding loaders bid; the renderer shows the better bid. */
    private fun adapters(prefix: String, withBidders: Boolean = true): String {
        // With withBidders false the ext carries an empty bidders map; the rtb-no-bidders unit
        // uses this and expects NO_FILL.
        val bidders = if (withBidders) """"standin":{"networkId":"rtb","rendererIds":["$prefix-renderer"]}""" else ""
        // All three adapters share this ext, so every one of them sends bids to the same server
        // URL.
        val ext = """{"serverUrl":"${server.bidUrl()}","bidders":{$bidders}}"""
        // For prefix "int" this yields loaders "int-loader-a" and "int-loader-b" and the renderer
        // "int-renderer". The bidder entry names that renderer, and the win notification's rI is
        // checked against it.
        return """[{"aC":"$prefix-loader-a","nI":"rtb","fI":"HB","ext":$ext},
            {"aC":"$prefix-loader-b","nI":"rtb","fI":"HB","ext":$ext},
            {"aC":"$prefix-renderer","nI":"rtb","fI":"HB_RENDERER","ext":$ext}]"""
    }

    /**
     * Every unit gets the same selection settings, so units differ only in type, id and adapter
     * list.
     */
    private fun adUnit(type: String, id: String, adapters: String) =
        """{"t":"$type","n":"$id","aSs":{"hybrid_mediation_01":{"sTS":10,"aLTS":10,"sCs":["ad-loaded","max-iterations"],"aAs":$adapters}}}"""

    /**
     * Four units: one for each ad type, plus a second interstitial whose adapters have no bidders.
     * The distinct prefixes keep adapter ids unique across units.
     */
    private fun config() = """{"nAV":"3.2.1","aUs":[
        ${adUnit("banner", "rtb-banner", adapters("ban"))},
        ${adUnit("interstitial", "rtb-interstitial", adapters("int"))},
        ${adUnit("rewarded", "rtb-rewarded", adapters("rew"))},
        ${adUnit("interstitial", "rtb-no-bidders", adapters("nob", withBidders = false))}]}"""

    /**
     * beforeInit runs on the runtime before init, so privacy and signal settings are in place
     * before the config is handed over. The call returns the initialised runtime.
     */
    private fun startSdk(beforeInit: A11Runtime.() -> Unit = {}) = A11Runtime().apply {
        beforeInit()
        init(activity.application, "rtb-test-app", config())
    }

    /** Idles the main looper until [done], while the SDK's and the server's threads work. */
    private fun await(what: String, done: () -> Boolean) {
        // The deadline is 15 seconds of real time. On timeout, the message lists the events and
        // server notifications seen so far.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no $what: $events, notifications ${server.notifications()}" }
            // The real sleep gives background threads time to post work. idleFor then moves the
            // main looper's clock forward by 100 ms, so delayed tasks run as well as those already
            // due.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * Returns the object the renderer registered under this JavaScript name. Calling it acts as
     * the creative's script would: open for a click, close to dismiss.
     */
    private fun bridge(webView: WebView) =
        shadowOf(webView).getJavascriptInterface("AndroidMraidInterface") as MraidInboundInterface

    private fun pageFinished(webView: WebView) {
        // Robolectric's WebView does not load pages, so the test fires the client's page-finished
        // callback itself; the tests await "shown" only after this call.
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/")
        // Runs whatever the callback posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Shared by the interstitial tests; each callback appends one entry. The revenue callback
     * stores the impression value instead, so revenue never appears in events.
     */
    private val interstitialListener = object : InterstitialAdListener {
        override fun onInterstitialAdLoaded(adInfo: AdInfo) { events += "loaded" }
        override fun onInterstitialAdLoadFailed(loadError: LoadError) { events += "loadFailed:$loadError" }
        override fun onInterstitialAdShown(adInfo: AdInfo) { events += "shown" }
        override fun onInterstitialAdShowFailed(adInfo: AdInfo?, showError: ShowError) { events += "showFailed:$showError" }
        override fun onInterstitialAdClicked(adInfo: AdInfo) { events += "clicked" }
        override fun onInterstitialAdClosed(adInfo: AdInfo) { events += "closed" }
        override fun onInterstitialAdRevenue(adInfo: AdInfo) { revenue = adInfo.adImpressionValue }
    }

    /**
     * Each recorded request body, parsed as JSON in arrival order; the tests read the first one.
     */
    private fun bidRequests() = server.bidRequests().map { JSONObject(it) }

    /**
     * Win/loss notifications with the given reason, for example "LOAD" for the winner and "MISS"
     * for the losers.
     */
    private fun notifications(reason: String) = server.notifications().filter { it.reason == reason }

    @Test
    fun interstitialBidIsRenderedAsMraidAndTheServerHearsWinAndLoss() {
        val ad = startSdk().getInterstitialAd("rtb-interstitial")
        ad.listener = interstitialListener
        ad.load(activity)
        // Waits for the first callback only; the list equality below then rejects a load failure
        // or any extra event.
        await("load") { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)

        // An interstitial request marks the impression with instl 1 and asks for a banner
        // creative, not a video.
        val imp = bidRequests().first().getJSONArray("imp").getJSONObject(0)
        assertEquals(1, imp.getInt("instl"))
        assertTrue(imp.has("banner") && !imp.has("video"))
        // The renderer's bid was won (LOAD, with the renderer) and the other loader's lost (MISS).
        await("win and loss") { notifications("LOAD").isNotEmpty() && notifications("MISS").isNotEmpty() }
        // single() also fails if more than one bid was reported as won.
        val win = notifications("LOAD").single()
        assertEquals("int-renderer", win.parameters["rI"])
        // No loss notification may carry the winner's cI.
        assertTrue(notifications("MISS").none { it.parameters["cI"] == win.parameters["cI"] })

        ad.show(activity)
        await("fullscreen activity") { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MraidFullscreenRendererActivity::class.java.name, started.component?.className)
        // Robolectric records started activities without launching them, so the test builds the
        // renderer activity from the recorded intent.
        val screen = Robolectric.buildActivity(MraidFullscreenRendererActivity::class.java, started).setup().get()
        val webView = screen.findViewById<WebView>(9999)
        // The creative HTML returned with the bid must reach the WebView.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Play now"))
        pageFinished(webView)
        await("shown") { "shown" in events }
        // open counts as a click and close as a dismissal, which produces the "clicked" and
        // "closed" entries in that order.
        bridge(webView).open("https://example.test/landing")
        bridge(webView).close()
        await("close") { "closed" in events }
        assertEquals(listOf("loaded", "shown", "clicked", "closed"), events)
        // Revenue arrives through its own callback, so it is checked on the stored value rather
        // than in events.
        assertEquals("USD", revenue?.currency)
        // Closing from the creative finishes the renderer activity.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun rewardedBidIsPlayedAsVastUntilTheReward() {
        val ad = startSdk().getRewardedAd("rtb-rewarded")
        ad.listener = object : RewardedAdListener {
            override fun onRewardedAdLoaded(adInfo: AdInfo) { events += "loaded" }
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
        assertEquals(listOf("loaded"), events)
        val imp = bidRequests().first().getJSONArray("imp").getJSONObject(0)
        // A rewarded request carries rwdd 1 and a video with skip 0.
        assertEquals(1, imp.getInt("rwdd"))
        assertEquals(0, imp.getJSONObject("video").getInt("skip"))

        ad.show(activity)
        await("fullscreen activity") { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(VastFullscreenRendererActivity::class.java.name, started.component?.className)
        // Only setting up the activity happens here; the test then waits for the reward and for
        // the server's impression, start and complete pings.
        Robolectric.buildActivity(VastFullscreenRendererActivity::class.java, started).setup()
        await("reward") { "reward" in events }
        await("pings") { server.trackingEvents().containsAll(listOf("impression", "start", "complete")) }
        // There is no "closed" entry because this test never closes the activity.
        assertEquals(listOf("loaded", "shown", "reward"), events)
    }

    @Test
    fun bannerBidIsShownInTheAdView() {
        val ad = startSdk().getBannerAd("rtb-banner")
        ad.listener = object : BannerAdListener {
            override fun onBannerAdLoaded(adInfo: AdInfo) { events += "loaded" }
            override fun onBannerAdLoadFailed(loadError: LoadError) { events += "loadFailed:$loadError" }
            override fun onBannerAdShown(adInfo: AdInfo) { events += "shown" }
            override fun onBannerAdShowFailed(adInfo: AdInfo?, showError: ShowError) { events += "showFailed:$showError" }
            override fun onBannerAdClicked(adInfo: AdInfo) { events += "clicked" }
            override fun onBannerAdRevenue(adInfo: AdInfo) {}
        }
        // The ad view goes into the activity's content before load; findWebView later searches it
        // for the rendered WebView.
        activity.setContentView(FrameLayout(activity).apply { addView(ad.adView) })
        ad.load(activity)
        await("load") { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        val banner = bidRequests().first().getJSONArray("imp").getJSONObject(0).getJSONObject("banner")
        // The slot is requested as 320x50, and the same size appears in the style of the rendered
        // HTML below.
        assertEquals(320, banner.getInt("w"))
        assertEquals(50, banner.getInt("h"))

        ad.show(activity)
        // The WebView may be nested below the ad view, so the search is recursive.
        await("banner view") { findWebView(ad.adView as ViewGroup) != null }
        val webView = findWebView(ad.adView as ViewGroup)!!
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("width:320px;height:50px"))
        pageFinished(webView)
        await("shown") { "shown" in events }
        // Only this unit's winning notification is checked; loss notifications are not asserted
        // here.
        await("win") { notifications("LOAD").any { it.parameters["rI"] == "ban-renderer" } }
    }

    /**
     * Depth-first search in child order that returns the first WebView found, or null if the group
     * contains none.
     */
    private fun findWebView(group: ViewGroup): WebView? {
        for (i in 0 until group.childCount) {
            when (val child = group.getChildAt(i)) {
                is WebView -> return child
                is ViewGroup -> findWebView(child)?.let { return it }
            }
        }
        return null
    }

    @Test
    fun bidRequestCarriesPrivacyStringsUserIdInstalledAppsAndPaidUser() {
        // Standard IAB preference keys, written with commit so they are stored synchronously
        // before the SDK starts.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("IABTCF_TCString", "CPtcf-string")
            .putString("IABUSPrivacy_String", "1YNN")
            .commit()
        val sdk = startSdk {
            privacy.setUserConsent(UserConsent(UserConsent.Jurisdiction.GDPR, consent = true))
            privacy.setDoNotSell(true)
            publisherProvidedSignals.setUserId("user-42")
            publisherProvidedSignals.setInstalledApps(listOf("com.example.one", "com.example.two"))
            publisherProvidedSignals.setPaidUser(true)
        }
        val ad = sdk.getInterstitialAd("rtb-interstitial")
        ad.listener = interstitialListener
        ad.load(activity)
        await("load") { events.isNotEmpty() }

        val request = bidRequests().first()
        val user = request.getJSONObject("user")
        // Each value set above must appear in the request. The user id and TCF string go under
        // user; the apps list and paidUser (as 1) go under user.ext; the US privacy string and
        // do-not-sell flag go under regs.ext.
        assertEquals("user-42", user.getString("id"))
        assertEquals("CPtcf-string", user.getJSONObject("ext").getString("consent"))
        assertEquals(listOf("com.example.one", "com.example.two"),
            user.getJSONObject("ext").getJSONArray("installedApps").let { a -> List(a.length()) { a.getString(it) } })
        assertEquals(1, user.getJSONObject("ext").getInt("paidUser"))
        val regs = request.getJSONObject("regs").getJSONObject("ext")
        assertEquals("1YNN", regs.getString("us_privacy"))
        assertTrue(regs.getBoolean("doNotSell"))
        // coppa is expected to be 0, since nothing was set for it.
        assertEquals(0, request.getJSONObject("regs").getInt("coppa"))
    }

    @Test
    fun emptyResponseAndServerErrorFailTheLoad() {
        val sdk = startSdk()
        val noBidders = sdk.getInterstitialAd("rtb-no-bidders")
        noBidders.listener = interstitialListener
        noBidders.load(activity)
        await("no fill") { events.isNotEmpty() }
        // A unit with an empty bidders map fails its load with NO_FILL.
        assertEquals(listOf("loadFailed:${LoadError.NO_FILL}"), events)

        events.clear()
        // With the outage on, the server's failure is expected to surface as the same NO_FILL, and
        // no win or loss may be reported.
        server.setOutage(true)
        val ad = sdk.getInterstitialAd("rtb-interstitial")
        ad.listener = interstitialListener
        ad.load(activity)
        await("server error") { events.isNotEmpty() }
        assertEquals(listOf("loadFailed:${LoadError.NO_FILL}"), events)
        assertTrue(server.notifications().isEmpty())
    }

    @Test
    fun bidBelowTheRequestFloorIsDropped() {
        // The runtime is built by hand so its app services can feed an RtbProxy called directly,
        // without going through an ad unit.
        val navidad = O7AdsNavidad()
        A11Runtime(navidad).init(activity.application, "rtb-test-app", config())
        val appServices = navidad.appServices
        val payload = RtbAdapterPayload(
            bidders = mapOf("standin" to RtbBidderPayload("rtb", listOf("int-renderer"))), serverUrl = server.bidUrl())
        val proxy = RtbProxy(RtbFetcher(server.bidUrl()), appServices.taskExecutorService)
        // Each call sends one bid request for the interstitial renderer with a floor of 3.0, taken
        // from the RtbParameterProvider argument, and returns the proxy's result.
        fun bid() = proxy.preLoad(activity, AdTypes.INTERSTITIAL, "rtb", payload, CreativeSizesUtils.getFullScreenDipSize(activity),
            "int-loader-a", AdAdapterFactoryImpls.HB, RtbParameterProvider(appServices, "rtb", false, null, 3.0, null), null)

        // A cap of 1.0 keeps the server's price below the 3.0 floor, so the bid is dropped as
        // NO_FILL while the request still carries bidfloor 3.0.
        server.setMaxPrice(1.0)
        val below = bid()
        assertEquals(AdAdapterLoadErrors.NO_FILL, below.error?.adAdapterLoadError)
        // single() also shows that init sent no bid request before this one.
        assertEquals(3.0, JSONObject(server.bidRequests().single()).getJSONArray("imp").getJSONObject(0).getDouble("bidfloor"), 0.0)

        // Without a cap the answer is expected at 3.1, above the 3.0 floor, and the renderer named
        // in the bidder entry wins.
        server.setMaxPrice(null)
        val above = bid()
        assertNull(above.error)
        assertEquals(3.1, above.price, 1e-9)
        assertTrue(above.isWinningRenderer("int-renderer"))
    }
}
