package com.drateno.mas.mediation.elvelin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.activity.ComponentActivity;
import androidx.startup.InitializationProvider;
import com.drateno.mas.ad.Yodo1MasAdAdapterBase;
import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.helper.Yodo1MasHelper;
import com.drateno.mas.mediation.Yodo1MasAdapterBase;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import standin.config.ConfigStandInServer;
import standin.rtb.RtbStandInServer;

/**
 * The mediation SDK's part in the tests that run the ad SDK whole: the config and RTB stand-in
 * servers, an activity, the mediation SDK's settings, and building format adapters as it does. A11
 * is one per process, as in an app, and the ads a test loads stay in it; so each test class that
 * extends this runs in a sandbox of its own (a distinct @Config), with servers for the class.
 */
public abstract class MediationSdkRun {
    protected static RtbStandInServer rtb;
    private static ConfigStandInServer configServer;

    protected ComponentActivity activity;
    protected final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        rtb = RtbStandInServer.start();
        configServer = ConfigStandInServer.start(rtb.bidUrl());
    }

    @AfterClass
    public static void stopServers() {
        configServer.close();
        rtb.close();
    }

    @Before
    public void setUpHost() {
        // As Android does at app start: the process lifecycle the SDK waits on before it loads.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.dorderen.icescreamunited.androidx-startup");
        activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        Yodo1MasHelper helper = Yodo1MasHelper.getInstance();
        helper.setGDPRUserConsent(true);
        helper.setCCPADoNotSell(false);
        helper.setCOPPAAgeRestricted(false);
        helper.setUserIdentifier("player-42");
    }

    /** What the mediation SDK hears from a format adapter. */
    protected final Yodo1MasAdAdapterBase.AdListener recorder = new Yodo1MasAdAdapterBase.AdListener() {
        @Override public void onAdLoaded(JSONObject adRequestResult) { events.add("loaded"); }
        @Override public void onAdError(Yodo1MasError error, String message, JSONObject result) { events.add("error:" + error.getCode() + ":" + message); }
        @Override public void onAdOpened() { events.add("opened"); }
        @Override public void onAdClicked() { events.add("clicked"); }
        @Override public void onAdClosed() { events.add("closed"); }
        @Override public void onAdPayRevenue(double revenue, String currency, String precision) { events.add("revenue"); }
        @Override public void onAdEarned() { events.add("earned"); }
    };

    /** Idles the main looper until [done], while the SDK's and the servers' threads work. */
    protected void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + ": " + events);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    protected Yodo1MasAurion11Adapter initNetwork(Yodo1MasAdapterBase.InitCallback callback) {
        Yodo1MasAurion11Adapter network = new Yodo1MasAurion11Adapter();
        network.initSDK(activity, new Yodo1MasAdapterBase.Config(ConfigStandInServer.APP_KEY), callback);
        return network;
    }

    /** As the mediation SDK builds a network's format adapter and listens to it. */
    private <T extends Yodo1MasAdAdapterBase> T formatAdapter(Class<T> type, Yodo1MasAdapterBase network, String adUnitId) throws Exception {
        T adapter = type.getConstructor(Yodo1MasAdapterBase.AdId.class).newInstance(new Yodo1MasAdapterBase.AdId(adUnitId));
        adapter.advertCode = network.getAdvertCode();
        adapter.sdkVersion = network.getSDKVersion();
        adapter.networkName = network.networkName();
        adapter.setAdListener(recorder);
        return adapter;
    }

    protected Yodo1MasAurion11InterstitialAdapter interstitial(String adUnitId) throws Exception {
        Yodo1MasAdapterBase network = initNetwork(null);
        return formatAdapter(network.interstitialAdapterClass().asSubclass(Yodo1MasAurion11InterstitialAdapter.class), network, adUnitId);
    }

    protected Yodo1MasAurion11RewardAdapter reward(String adUnitId) throws Exception {
        Yodo1MasAdapterBase network = initNetwork(null);
        return formatAdapter(network.rewardAdapterClass().asSubclass(Yodo1MasAurion11RewardAdapter.class), network, adUnitId);
    }
}
