package com.dorderen.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import androidx.activity.ComponentActivity;
import androidx.startup.InitializationProvider;
import com.drateno.mas.ad.Yodo1MasAdAdapterBase;
import com.drateno.mas.analytics.Yodo1MasAdLifecycleProperties;
import com.drateno.mas.analytics.Yodo1MasDataAnalytics;
import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.helper.Yodo1MasHelper;
import com.drateno.mas.interstitial.Yodo1MasInterstitialAdapterBase;
import com.drateno.mas.mediation.Yodo1MasAdapterBase;
import com.drateno.mas.reward.Yodo1MasRewardAdapterBase;
import com.elvelin.inventory.renderer.R;
import com.elvelin.inventory.renderer.internal.mraid.js.MraidInboundInterface;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.config.ConfigStandInServer;
import standin.rtb.RtbStandInServer;

/**
 * The mediation SDK's part, and no more: it loads the Elvelin network adapter by class name,
 * initializes it with an app id and the user's privacy flags, builds the interstitial and reward
 * adapters from the classes the network adapter names, loads and shows each, and prints every
 * callback. For each ad it keeps the ad-lifecycle properties, synced from the adapter when the ad
 * loads, and tracks the events its callbacks pair with; it prints each analytics event. Before the
 * reward ad loads, the app changes the user id, which the next bid request carries. The ad SDK
 * fetches its config from the config stand-in (the adapter's fixed host URL, reached through the
 * JVM settings the build gives the test JVM) and bids from the RTB stand-in.
 * Android (here Robolectric) is the host; the user's taps are made on the ad screens.
 * Run: mvn -B -q test -Dtest=MediationSdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class MediationSdkExample {
    private ComponentActivity activity;
    private boolean done;

    @Test
    public void run() throws Exception {
        try (RtbStandInServer rtb = RtbStandInServer.start();
             ConfigStandInServer config = ConfigStandInServer.start(rtb.bidUrl())) {
            Robolectric.setupContentProvider(InitializationProvider.class, "com.dorderen.icescreamunited.androidx-startup");
            activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();

            // The app told the mediation SDK the user's choices.
            Yodo1MasHelper.getInstance().setGDPRUserConsent(true);
            Yodo1MasHelper.getInstance().setCCPADoNotSell(false);
            Yodo1MasHelper.getInstance().setCOPPAAgeRestricted(false);
            Yodo1MasHelper.getInstance().setUserIdentifier("player-42");
            Yodo1MasDataAnalytics.setEventListener((name, properties) -> System.out.println("analytics " + name + " " + properties));

            Yodo1MasAdapterBase network = (Yodo1MasAdapterBase) Class
                    .forName("com.drateno.mas.mediation.elvelin.Yodo1MasAurion11Adapter")
                    .getDeclaredConstructor().newInstance();
            System.out.println("network " + network.networkName() + " (" + network.getAdvertCode() + ") " + network.getSDKVersion());
            network.initSDK(activity, new Yodo1MasAdapterBase.Config(ConfigStandInServer.APP_KEY), new Yodo1MasAdapterBase.InitCallback() {
                @Override public void onAdapterInitSuccessful(String advertCode) { System.out.println("init: successful (" + advertCode + ")"); }
                @Override public void onAdapterInitFailed(String advertCode, Yodo1MasError error) { System.out.println("init: failed " + error); }
            });

            Yodo1MasInterstitialAdapterBase interstitial = build(network.interstitialAdapterClass(), network, "Main_Interstitial");
            interstitial.loadInterstitialAdvert(activity);
            await(() -> done);
            System.out.println("interstitial served by " + interstitial.adSource + ", revenue " + interstitial.revenue + " " + interstitial.currency);
            done = false;
            interstitial.showInterstitialAdvertFromActivity(activity);
            ComponentActivity screen = nextScreen();
            WebView webView = screen.findViewById(9999);
            // What the WebView does once the creative's page has loaded; then the user closes the ad.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/");
            idle();
            ((MraidInboundInterface) shadowOf(webView).getJavascriptInterface("AndroidMraidInterface")).close();
            await(() -> done);

            done = false;
            // The app changed its user id; the mediation SDK hands it on to the network adapter.
            network.updateUserIdentifier("player-43");
            Yodo1MasRewardAdapterBase reward = build(network.rewardAdapterClass(), network, "Main_Rewarded");
            reward.loadRewardAdvert(activity);
            await(() -> done);
            System.out.println("reward served by " + reward.adSource + ", revenue " + reward.revenue + " " + reward.currency);
            List<String> bidRequests = rtb.bidRequests();
            System.out.println("last bid request's user id: "
                    + new JSONObject(bidRequests.get(bidRequests.size() - 1)).getJSONObject("user").optString("id"));
            done = false;
            reward.showRewardAdvertFromActivity(activity);
            ComponentActivity video = nextScreen();
            // The video plays out; the user taps close.
            await(() -> video.findViewById(R.id.navidad_close_button).isShown());
            video.findViewById(R.id.navidad_close_button).performClick();
            await(() -> done);

            done = false;
            Yodo1MasInterstitialAdapterBase unknown = build(network.interstitialAdapterClass(), network, "No_Such_Unit");
            unknown.loadInterstitialAdvert(activity);
            await(() -> done);
        }
    }

    /** As the mediation SDK builds a network's format adapter and listens to it. */
    private <T extends Yodo1MasAdAdapterBase> T build(Class<T> type, Yodo1MasAdapterBase network, String adUnitId) throws Exception {
        T adapter = type.getConstructor(Yodo1MasAdapterBase.AdId.class).newInstance(new Yodo1MasAdapterBase.AdId(adUnitId));
        adapter.advertCode = network.getAdvertCode();
        adapter.sdkVersion = network.getSDKVersion();
        adapter.networkName = network.networkName();
        String name = adUnitId + ": ";
        Yodo1MasAdLifecycleProperties properties = new Yodo1MasAdLifecycleProperties();
        adapter.setAdListener(new Yodo1MasAdAdapterBase.AdListener() {
            @Override public void onAdLoaded(JSONObject result) {
                System.out.println(name + "loaded " + result);
                properties.syncFromAdapter(adapter);
                done = true;
            }
            @Override public void onAdError(Yodo1MasError error, String message, JSONObject result) { System.out.println(name + "error " + error.getCode() + " " + message); done = true; }
            @Override public void onAdOpened() {
                System.out.println(name + "opened");
                properties.markAdOpened();
                properties.trackShow();
            }
            @Override public void onAdClicked() {
                System.out.println(name + "clicked");
                properties.markClicked();
            }
            @Override public void onAdClosed() {
                System.out.println(name + "closed");
                properties.trackClosed();
                done = true;
            }
            @Override public void onAdPayRevenue(double revenue, String currency, String precision) {
                System.out.println(name + "revenue " + revenue + " " + currency + " (" + precision + ")");
                properties.setRevenue(revenue);
                properties.setCurrency(currency);
                properties.setRevenuePrecision(precision);
                properties.trackImpression(false);
            }
            @Override public void onAdEarned() {
                System.out.println(name + "reward earned");
                properties.markRewardGranted();
                properties.trackRewardEarned();
            }
        });
        return adapter;
    }

    /** The ad's screen that the show started, as Android starts it. */
    private ComponentActivity nextScreen() throws InterruptedException {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("screen: " + started.getComponent().getShortClassName());
        try {
            @SuppressWarnings("unchecked")
            Class<? extends ComponentActivity> type = (Class<? extends ComponentActivity>) Class.forName(started.getComponent().getClassName());
            return Robolectric.buildActivity(type, started).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles the main looper while the SDK's and the servers' threads work. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("timed out");
            Thread.sleep(20);
            idle();
        }
    }
}
