/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.impl.mediation;

import com.applovin.impl.sdk.AdServer;
import com.applovin.impl.sdk.FullscreenAd;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxErrorCode;
import com.applovin.sdk.AppLovinSdk;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What MaxInterstitialAd and MaxRewardedAd share: load one ad of the ad unit, show it once over the
 * activity in front, and tell the listener (displayed, clicked, hidden; revenue on display).
 */
public abstract class FullscreenMaxAd {
    private final MaxAdFormat format;
    private final String adUnitId;
    private final Map<String, String> extraParameters = new ConcurrentHashMap<>();
    private final Map<String, Object> localExtraParameters = new ConcurrentHashMap<>();
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loaded;
    private boolean showing;
    private boolean destroyed;

    protected FullscreenMaxAd(MaxAdFormat format, String adUnitId) {
        this.format = format;
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) { this.listener = listener; }

    public void setRevenueListener(MaxAdRevenueListener listener) { this.revenueListener = listener; }

    public void setExtraParameter(String key, String value) {
        if (key == null) return;
        if (value == null) extraParameters.remove(key); else extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        if (key == null) return;
        if (value == null) localExtraParameters.remove(key); else localExtraParameters.put(key, value);
    }

    public void loadAd() {
        AppLovinSdk sdk = AppLovinSdk.peekInstance();
        if (sdk == null) throw new IllegalStateException("AppLovin SDK has not been created");
        destroyed = false;
        sdk.getMainHandler().post(() -> {
            if (destroyed) return;
            int answer = AdServer.check(sdk, adUnitId);
            MaxAdListener current = listener;
            if (answer != 0) {
                loaded = null;
                if (current != null) current.onAdLoadFailed(adUnitId, MediatedAd.loadError(answer));
                return;
            }
            loaded = new MediatedAd(format, adUnitId);
            if (current != null) current.onAdLoaded(loaded);
        });
    }

    public boolean isReady() { return loaded != null && !showing && !destroyed; }

    public void showAd() {
        MaxAd ad = loaded;
        MaxAdListener current = listener;
        // Without a listener this stub returns without showing anything, whereas the MAX SDK shows
        // a ready ad whether or not a listener is set.
        if (ad == null || current == null) return;
        if (showing) {
            current.onAdDisplayFailed(ad, MediatedAd.error(MaxErrorCode.FULLSCREEN_AD_ALREADY_SHOWING, "Ad already showing"));
            return;
        }
        AppLovinSdk sdk = AppLovinSdk.peekInstance();
        boolean shown = FullscreenAd.show(sdk == null ? null : sdk.getResumedActivity(), ad.toString(), new FullscreenAd.Events() {
            @Override public void displayed() {
                current.onAdDisplayed(ad);
                if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            }
            @Override public void clicked() { current.onAdClicked(ad); }
            @Override public void playbackEnded(double percentViewed, boolean fullyWatched) { onPlaybackEnded(current, ad, fullyWatched); }
            @Override public void hidden() {
                showing = false;
                current.onAdHidden(ad);
            }
        });
        if (!shown) {
            current.onAdDisplayFailed(ad, MediatedAd.error(MaxErrorCode.NO_ACTIVITY, "No activity to show the ad on"));
            return;
        }
        showing = true;
        loaded = null;
    }

    /** The video ran to its end (or was closed first). */
    protected void onPlaybackEnded(MaxAdListener listener, MaxAd ad, boolean fullyWatched) {}

    public void destroy() {
        destroyed = true;
        loaded = null;
    }
}
