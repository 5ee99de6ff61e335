/*
 * Exercises the network adapter end to end in the way the mediation layer drives it. Init runs
 * with an app key, then interstitial and rewarded ads are loaded from the RTB test server and
 * shown through the ad SDK's full-screen renderer activities. A show is followed by catching the
 * activity the adapter starts, building it with Robolectric, and then calling into its WebView or
 * pressing its close button so the ad reports opened, earned and closed. The tests then check the
 * order of those events in the recorded list.
 */
package com.drateno.mas.mediation.elvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.mediation.Yodo1MasAdapterBase;
import com.elvelin.inventory.renderer.R;
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullscreenRendererActivity;
import com.elvelin.inventory.renderer.internal.mraid.js.MraidInboundInterface;
import com.elvelin.inventory.renderer.internal.vast.fullscreen.VastFullscreenRendererActivity;
import com.elvelin.sirius.sdk.A11;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import standin.config.ConfigStandInServer;

/** The mediation network adapter's jobs as the mediation SDK drives them: init, interstitial, rewarded. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.drateno.mas.mediation")
public class Yodo1MasAurion11AdapterTest extends MediationSdkRun {

    /** Records the adapter's init result. */
    static final class InitResult implements Yodo1MasAdapterBase.InitCallback {
        /**
         * Only the callback that runs sets its fields and the rest stay null, which is how the
         * tests tell success from failure.
         */
        String successCode;
        String failedCode;
        Yodo1MasError error;

        @Override
        public void onAdapterInitSuccessful(String advertCode) {
            successCode = advertCode;
        }

        @Override
        public void onAdapterInitFailed(String advertCode, Yodo1MasError error) {
            failedCode = advertCode;
            this.error = error;
        }
    }

    @Test
    public void initStartsTheSdkWithTheAppIdAndReportsSuccess() {
        InitResult result = new InitResult();

        // The result is read right after initNetwork returns, with no waiting, so the success
        // callback has already run by then.
        Yodo1MasAurion11Adapter network = initNetwork(result);

        assertEquals("ELVELIN", result.successCode);
        assertNull(result.error);
        assertTrue(network.isInitSDK());
        // The SDK hands out ad units only once it is initialized.
        assertNotNull(A11.INSTANCE.getInterstitialAd("Main_Interstitial"));
    }

    @Test
    public void emptyAppIdFailsWithoutInitializing() {
        Yodo1MasAurion11Adapter network = new Yodo1MasAurion11Adapter();
        InitResult result = new InitResult();

        // An empty app key goes straight to the failure callback with code -600001, and the
        // adapter stays uninitialized.
        network.initSDK(activity, new Yodo1MasAdapterBase.Config(""), result);

        assertEquals("ELVELIN", result.failedCode);
        assertEquals(-600001, result.error.getCode());
        assertNull(result.successCode);
        assertFalse(network.isInitSDK());
    }

    @Test
    public void interstitialLoadsAndShowsThroughTheSdk() throws Exception {
        Yodo1MasAurion11InterstitialAdapter adapter = interstitial("Main_Interstitial");

        adapter.loadInterstitialAdvert(activity);
        await("load", () -> !events.isEmpty());
        assertEquals("loaded", events.get(0));
        assertTrue(adapter.isInterstitialAdLoaded());
        assertEquals("rtb", adapter.adSource);
        // The user id the mediation SDK holds went out with the bid request.
        assertTrue(rtb.bidRequests().get(rtb.bidRequests().size() - 1).contains("player-42"));

        adapter.showInterstitialAdvertFromActivity(activity);
        // The show starts the renderer activity; peeking leaves the intent queued so the next line
        // can take it.
        await("the ad's screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MraidFullscreenRendererActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric does not launch started activities by itself, so the renderer is built here
        // from the captured intent.
        Activity screen = Robolectric.buildActivity(MraidFullscreenRendererActivity.class, started).setup().get();
        WebView webView = screen.findViewById(9999);
        // What the WebView does once the creative's page has loaded.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/");
        // The opened callback is awaited only after the page-finished call has been made.
        await("opened", () -> events.contains("opened"));
        // The user closes the ad from the creative.
        ((MraidInboundInterface) shadowOf(webView).getJavascriptInterface("AndroidMraidInterface")).close();
        await("closed", () -> events.contains("closed"));

        assertFalse(adapter.isInterstitialAdLoaded());
        // Revenue events are filtered out, so a count of 3 means exactly loaded, opened and
        // closed, with none repeated.
        assertEquals(3, events.stream().filter(e -> !e.equals("revenue")).count());
        assertTrue(events.indexOf("opened") < events.indexOf("closed"));
    }

    @Test
    public void rewardedLoadsShowsAndEarnsItsReward() throws Exception {
        Yodo1MasAurion11RewardAdapter adapter = reward("Main_Rewarded");

        adapter.loadRewardAdvert(activity);
        await("load", () -> !events.isEmpty());
        assertEquals("loaded", events.get(0));
        assertTrue(adapter.isRewardAdLoaded());

        adapter.showRewardAdvertFromActivity(activity);
        await("the ad's screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The rewarded ad renders through the VAST renderer, not the MRAID one the interstitial
        // above used.
        assertEquals(VastFullscreenRendererActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<VastFullscreenRendererActivity> screen = Robolectric.buildActivity(VastFullscreenRendererActivity.class, started).setup();
        // The reward is reported while the screen is up, before the close button is pressed.
        await("earned", () -> events.contains("earned"));
        // The video has played out; the user taps close.
        await("close button", () -> screen.get().findViewById(R.id.navidad_close_button).isShown());
        // Clicking the renderer's close button ends the ad and leads to the closed callback
        // awaited next.
        screen.get().findViewById(R.id.navidad_close_button).performClick();
        await("closed", () -> events.contains("closed"));

        // Checks the order opened, then earned, then closed by their positions in the list.
        assertTrue(events.indexOf("opened") < events.indexOf("earned"));
        assertTrue(events.indexOf("earned") < events.indexOf("closed"));
        assertFalse(adapter.isRewardAdLoaded());
    }
}
