/*
 * Every ad format goes through one loop: each listener callback calls event, which appends a line
 * to events and prints it, and the main code waits with await until a line with the expected
 * prefix appears. It then shows the ad only if a loaded line was recorded. await polls: it sleeps
 * briefly and advances Robolectric's paused main looper, so work posted to the main thread runs
 * while the ad services answer on their own threads. Full-page ads are reached by taking the
 * Intent the SDK started and building that Activity by hand. A creative's page is marked finished
 * through the WebView's shadow.
 */
package com.dorderen.example

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.startup.InitializationProvider
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullscreenRendererActivity
import com.elvelin.inventory.renderer.internal.vast.fullscreen.VastFullscreenRendererActivity
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BannerAdListener
import com.elvelin.sirius.api.InterstitialAdListener
import com.elvelin.sirius.api.LoadError
import com.elvelin.sirius.api.MrecAdListener
import com.elvelin.sirius.api.RewardedAdListener
import com.elvelin.sirius.api.ShowError
import com.elvelin.sirius.api.UserConsent
import com.elvelin.sirius.sdk.A11
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.config.ConfigStandInServer
import standin.rtb.RtbStandInServer

/**
 * An app's part with the ad SDK, and no more: it inits A11 with the config server's URL, sets
 * consent and a user id, then loads and shows a banner in its layout, an interstitial (and one
 * that only applovin serves), a rewarded ad and an MREC, printing each listener event, the network
 * that served each ad and what was shown.
 * Android (here Robolectric) is the host: it starts the ads' screens, reports the creatives' pages
 * as loaded (its WebView runs no JavaScript) and takes the user's taps on the close buttons. The
 * ad services are the stand-ins in stubs/standin (config server on 127.0.0.1:443, RTB server).
 * Run: mvn -B -q test -Dtest=AdSdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AdSdkExample {
    /**
     * Listener lines in arrival order, scanned by prefix. Each format writes its own label
     * followed by a colon, and startsWith checks from the first character. So 'interstitial: '
     * never matches the second interstitial's lines, which begin with a longer label.
     */
    private val events = mutableListOf<String>()

    private fun event(ad: String, name: String, adInfo: AdInfo? = null) {
        // With adInfo the line reads like 'banner: loaded (network N, adapter A)'. With a null
        // adInfo the elvis yields an empty suffix, so failures read 'banner: load failed:
        // <error>'.
        val line = "$ad: $name" + (adInfo?.let { " (network ${it.adNetworkName}, adapter ${it.sdkAdapter})" } ?: "")
        events += line
        println(line)
    }

    /** Lets the main thread run until [done], while the SDK and the ad services work. */
    private fun await(what: String, done: () -> Boolean) {
        // Gives up after 15 seconds of wall-clock time. check then throws IllegalStateException
        // with 'no <what>', which fails the run instead of letting it hang.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no $what" }
            // The real sleep lets background threads progress. idleFor then advances the main
            // looper's virtual clock by 100 ms, running posted tasks and any delayed ones that
            // fall due.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** The screen the SDK starts for a full-page ad, as Android gets it. */
    private fun startedScreen(activity: ComponentActivity): Intent {
        var started: Intent? = null
        // nextStartedActivity removes the Intent from the shadow's queue as it reads it, so the
        // lambda keeps the first non-null one in started. The !! below runs only after that has
        // happened.
        await("ad screen") { started = shadowOf(activity).nextStartedActivity; started != null }
        return started!!
    }

    private fun pageLoaded(webView: WebView) {
        // Calls the WebViewClient the SDK installed as if the page had finished. The URL is only a
        // value passed along. idle() then drains the main looper, so whatever the client posted
        // runs before this returns.
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/")
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search. It returns the view itself when it is an instance of type, subclasses
     * included. Otherwise it returns the first match among the children in index order, or null.
     */
    private fun View.find(type: Class<out View>): View? = when {
        type.isInstance(this) -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
        else -> null
    }

    private fun shown(view: View): String {
        // With no WebView anywhere in the tree, only the view's class name is reported.
        val webView = view.find(WebView::class.java) as WebView? ?: return "a ${view.javaClass.simpleName}"
        // The shadow records the last loadDataWithBaseURL call. If none was made, orEmpty gives an
        // empty string and the line reports 0 chars.
        val html = shadowOf(webView).lastLoadDataWithBaseURL?.data.orEmpty()
        // Whitespace runs collapse to one space and at most 100 characters are kept, so a
        // multi-line page prints on one line. The length shown is that of the raw HTML.
        return "an HTML creative in a WebView (${html.length} chars: ${html.replace(Regex("\\s+"), " ").take(100)}...)"
    }

    /**
     * Runs every format in sequence in one Activity. A failed load only skips that format's show,
     * and the run moves on to the next format.
     */
    @Test
    fun run() {
        // use closes both servers when the block ends, inner first, even if an await throws. The
        // config server is started with the RTB server's bid URL.
        RtbStandInServer.start().use { rtb ->
            ConfigStandInServer.start(rtb.bidUrl()).use {
                // Android starts the app's startup provider (the process lifecycle the SDK follows).
                Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dorderen.icescreamunited.androidx-startup")
                // setup() takes the Activity through create, start and resume, so it can hold the
                // layout and start the ad screens.
                val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
                val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
                activity.setContentView(layout)

                // Consent and the user id are set here, ahead of init.
                A11.privacy.setUserConsent(UserConsent(UserConsent.Jurisdiction.GDPR, consent = true))
                A11.publisherProvidedSignals.setUserId("player-42")
                // init receives the Application rather than the Activity, together with the config
                // server's key and a one-element host list.
                A11.init(activity.application, ConfigStandInServer.APP_KEY, listOf(ConfigStandInServer.HOST_URL))
                println("init with ${ConfigStandInServer.HOST_URL}")

                // Banner, in the app's layout
                val banner = A11.getBannerAd("Main_Banner")
                // The listener is attached before load, so no load callback can arrive while it is
                // still unset.
                banner.listener = object : BannerAdListener {
                    override fun onBannerAdLoaded(adInfo: AdInfo) = event("banner", "loaded", adInfo)
                    override fun onBannerAdLoadFailed(loadError: LoadError) = event("banner", "load failed: $loadError")
                    override fun onBannerAdShown(adInfo: AdInfo) = event("banner", "shown", adInfo)
                    override fun onBannerAdShowFailed(adInfo: AdInfo?, showError: ShowError) = event("banner", "show failed: $showError")
                    override fun onBannerAdClicked(adInfo: AdInfo) = event("banner", "clicked", adInfo)
                    override fun onBannerAdRevenue(adInfo: AdInfo) = event("banner", "revenue ${adInfo.adImpressionValue}")
                }
                // The banner's view is in the layout before load. The awaits below look for its
                // WebView inside banner.adView.
                layout.addView(banner.adView)
                banner.load(activity)
                // 'banner: load' matches both 'banner: loaded' and 'banner: load failed', so the
                // wait ends on either outcome. The if below tells them apart with the longer
                // prefix.
                await("banner load") { events.any { it.startsWith("banner: load") } }
                if (events.any { it.startsWith("banner: loaded") }) {
                    banner.show(activity)
                    // The WebView may appear only after main-looper tasks run, so the code polls
                    // until find sees one before marking its page loaded.
                    await("banner view") { banner.adView.find(WebView::class.java) != null }
                    pageLoaded(banner.adView.find(WebView::class.java) as WebView)
                    // 'banner: show' ends the wait on either shown or show failed.
                    await("banner shown") { events.any { it.startsWith("banner: show") } }
                    println("banner view shows ${shown(banner.adView)}")
                }

                // Interstitial
                val interstitial = A11.getInterstitialAd("Main_Interstitial")
                interstitial.listener = object : InterstitialAdListener {
                    override fun onInterstitialAdLoaded(adInfo: AdInfo) = event("interstitial", "loaded", adInfo)
                    override fun onInterstitialAdLoadFailed(loadError: LoadError) = event("interstitial", "load failed: $loadError")
                    override fun onInterstitialAdShown(adInfo: AdInfo) = event("interstitial", "shown", adInfo)
                    override fun onInterstitialAdShowFailed(adInfo: AdInfo?, showError: ShowError) = event("interstitial", "show failed: $showError")
                    override fun onInterstitialAdClicked(adInfo: AdInfo) = event("interstitial", "clicked", adInfo)
                    override fun onInterstitialAdClosed(adInfo: AdInfo) = event("interstitial", "closed", adInfo)
                    override fun onInterstitialAdRevenue(adInfo: AdInfo) = event("interstitial", "revenue ${adInfo.adImpressionValue}")
                }
                interstitial.load(activity)
                await("interstitial load") { events.any { it.startsWith("interstitial: load") } }
                if (events.any { it.startsWith("interstitial: loaded") }) {
                    interstitial.show(activity)
                    // show does not open the screen itself under Robolectric. It only records the
                    // Intent, which is fetched here.
                    val intent = startedScreen(activity)
                    println("interstitial screen: ${intent.component?.className}")
                    // The screen is built from the Intent the SDK started, so whatever it carries
                    // reaches this Activity.
                    val screen = Robolectric.buildActivity(MraidFullscreenRendererActivity::class.java, intent).setup().get()
                    val content = screen.findViewById<View>(android.R.id.content)
                    pageLoaded(content.find(WebView::class.java) as WebView)
                    await("interstitial shown") { events.any { it.startsWith("interstitial: show") } }
                    println("interstitial screen shows ${shown(content)}")
                    // The button is found by the renderer's resource id. It is clicked only once
                    // isShown is true, that is, once it and every ancestor are visible.
                    val close = screen.findViewById<View>(com.elvelin.inventory.renderer.R.id.navidad_close_button)
                    await("interstitial close button") { close.isShown }
                    close.performClick()
                    // Ends once the listener reports closed after the click.
                    await("interstitial closed") { events.any { it.startsWith("interstitial: closed") } }
                }

                // An interstitial that only the applovin network serves
                val applovin = A11.getInterstitialAd("Applovin_Interstitial")
                applovin.listener = object : InterstitialAdListener {
                    override fun onInterstitialAdLoaded(adInfo: AdInfo) = event("applovin interstitial", "loaded", adInfo)
                    override fun onInterstitialAdLoadFailed(loadError: LoadError) = event("applovin interstitial", "load failed: $loadError")
                    override fun onInterstitialAdShown(adInfo: AdInfo) = event("applovin interstitial", "shown", adInfo)
                    override fun onInterstitialAdShowFailed(adInfo: AdInfo?, showError: ShowError) = event("applovin interstitial", "show failed: $showError")
                    override fun onInterstitialAdClicked(adInfo: AdInfo) = event("applovin interstitial", "clicked", adInfo)
                    override fun onInterstitialAdClosed(adInfo: AdInfo) = event("applovin interstitial", "closed", adInfo)
                    override fun onInterstitialAdRevenue(adInfo: AdInfo) = event("applovin interstitial", "revenue ${adInfo.adImpressionValue}")
                }
                applovin.load(activity)
                await("applovin interstitial load") { events.any { it.startsWith("applovin interstitial: load") } }
                if (events.any { it.startsWith("applovin interstitial: loaded") }) {
                    applovin.show(activity)
                    await("applovin interstitial shown") { events.any { it.startsWith("applovin interstitial: show") } }
                    // This ad appears in a Dialog rather than a started Activity, so the latest
                    // dialog Robolectric recorded is taken.
                    val dialog = ShadowDialog.getLatestDialog()
                    val content = dialog.findViewById<View>(android.R.id.content)
                    // find returns the first TextView in depth-first order. The cast throws if the
                    // dialog holds none.
                    println("applovin interstitial shows a dialog: \"${(content.find(TextView::class.java) as TextView).text}\"")
                    // With FIND_VIEWS_WITH_CONTENT_DESCRIPTION the list receives views whose
                    // content description contains 'close', compared without case. first() throws
                    // NoSuchElementException when none match.
                    val close = ArrayList<View>().also { content.findViewsWithText(it, "close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
                    close.first().performClick()
                    await("applovin interstitial closed") { events.any { it.startsWith("applovin interstitial: closed") } }
                }

                // Rewarded
                val rewarded = A11.getRewardedAd("Main_Rewarded")
                rewarded.listener = object : RewardedAdListener {
                    override fun onRewardedAdLoaded(adInfo: AdInfo) = event("rewarded", "loaded", adInfo)
                    override fun onRewardedAdLoadFailed(loadError: LoadError) = event("rewarded", "load failed: $loadError")
                    override fun onRewardedAdShown(adInfo: AdInfo) = event("rewarded", "shown", adInfo)
                    override fun onRewardedAdShowFailed(adInfo: AdInfo?, showError: ShowError) = event("rewarded", "show failed: $showError")
                    override fun onRewardedAdClicked(adInfo: AdInfo) = event("rewarded", "clicked", adInfo)
                    override fun onRewardedAdRewardEarned(adInfo: AdInfo) = event("rewarded", "reward earned", adInfo)
                    override fun onRewardedAdClosed(adInfo: AdInfo) = event("rewarded", "closed", adInfo)
                    override fun onRewardedAdRevenue(adInfo: AdInfo) = event("rewarded", "revenue ${adInfo.adImpressionValue}")
                }
                rewarded.load(activity)
                await("rewarded load") { events.any { it.startsWith("rewarded: load") } }
                if (events.any { it.startsWith("rewarded: loaded") }) {
                    rewarded.show(activity)
                    val intent = startedScreen(activity)
                    println("rewarded screen: ${intent.component?.className}")
                    // No tap or page event is sent before the wait below. The video screen has to
                    // reach the reward event while the main looper idles.
                    val screen = Robolectric.buildActivity(VastFullscreenRendererActivity::class.java, intent).setup().get()
                    await("reward") { events.any { it.startsWith("rewarded: reward earned") } }
                    // If no PlayerView is found, the elvis prints 'video' in place of a class
                    // name.
                    println("rewarded screen shows a ${screen.findViewById<View>(android.R.id.content).find(androidx.media3.ui.PlayerView::class.java)?.javaClass?.simpleName ?: "video"} that played to the end")
                    val close = screen.findViewById<View>(com.elvelin.inventory.renderer.R.id.navidad_close_button)
                    await("rewarded close button") { close.isShown }
                    // Clicked only after isShown turns true, as with the interstitial's button.
                    close.performClick()
                    await("rewarded closed") { events.any { it.startsWith("rewarded: closed") } }
                }

                // MREC, in the app's layout
                val mrec = A11.getMrecAd("Main_Mrec")
                mrec.listener = object : MrecAdListener {
                    override fun onMrecAdLoaded(adInfo: AdInfo) = event("mrec", "loaded", adInfo)
                    override fun onMrecAdLoadFailed(loadError: LoadError) = event("mrec", "load failed: $loadError")
                    override fun onMrecAdShown(adInfo: AdInfo) = event("mrec", "shown", adInfo)
                    override fun onMrecAdShowFailed(adInfo: AdInfo?, showError: ShowError) = event("mrec", "show failed: $showError")
                    override fun onMrecAdClicked(adInfo: AdInfo) = event("mrec", "clicked", adInfo)
                    override fun onMrecAdRevenue(adInfo: AdInfo) = event("mrec", "revenue ${adInfo.adImpressionValue}")
                }
                // The MREC exposes its view as view, where the banner used adView. It too joins
                // the layout before load.
                layout.addView(mrec.view)
                mrec.load(activity)
                await("mrec load") { events.any { it.startsWith("mrec: load") } }
                if (events.any { it.startsWith("mrec: loaded") }) {
                    mrec.show(activity)
                    await("mrec shown") { events.any { it.startsWith("mrec: show") } }
                    // Unlike the banner, no page-finished call is made here before waiting for the
                    // show event.
                    println("mrec view shows ${shown(mrec.view)}")
                }
            }
        }
    }
}
