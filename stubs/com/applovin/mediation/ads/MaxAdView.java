/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.mediation.ads;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.applovin.impl.mediation.MediatedAd;
import com.applovin.impl.sdk.AdServer;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.sdk.AppLovinSdk;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A MAX banner view: loads an ad of its ad unit into itself, is displayed (and paid) once the
 * loaded ad is on a window, and reports taps as clicks.
 */
public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    /**
     * Kept but never read, so the adaptive type, width and inline maximum height never size the
     * loaded banner here, unlike the AppLovin SDK, which sizes adaptive banners from this
     * configuration. The extra and local extra parameters below are likewise stored but never sent
     * with a load.
     */
    private final MaxAdViewConfiguration configuration;
    private final AppLovinSdk sdk;
    private final Map<String, String> extraParameters = new ConcurrentHashMap<>();
    private final Map<String, Object> localExtraParameters = new ConcurrentHashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd ad;
    private boolean displayed;
    private boolean destroyed;

    public MaxAdView(String adUnitId, MaxAdViewConfiguration configuration) {
        super(requireSdk().getApplicationContext());
        this.adUnitId = adUnitId;
        this.configuration = configuration;
        this.sdk = AppLovinSdk.peekInstance();
    }

    private static AppLovinSdk requireSdk() {
        AppLovinSdk sdk = AppLovinSdk.peekInstance();
        if (sdk == null) throw new IllegalStateException("AppLovin SDK has not been created");
        return sdk;
    }

    public void setListener(MaxAdViewAdListener listener) { this.listener = listener; }

    public void setRevenueListener(MaxAdRevenueListener listener) { this.revenueListener = listener; }

    public void setExtraParameter(String key, String value) {
        if (key == null) return;
        if (value == null) extraParameters.remove(key); else extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        if (key == null) return;
        if (value == null) localExtraParameters.remove(key); else localExtraParameters.put(key, value);
    }

    /** The stand-in's banners load only when asked, so there is no refresh to stop. */
    public void stopAutoRefresh() {}

    public void loadAd() {
        sdk.getMainHandler().post(() -> {
            if (destroyed) return;
            int answer = AdServer.check(sdk, adUnitId);
            if (answer != 0) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, MediatedAd.loadError(answer));
                return;
            }
            ad = new MediatedAd(MaxAdFormat.BANNER, adUnitId);
            displayed = false;
            removeAllViews();
            TextView content = new TextView(getContext());
            content.setText(ad.toString());
            content.setGravity(Gravity.CENTER);
            content.setContentDescription("ad");
            MaxAd shown = ad;
            content.setOnClickListener(v -> { if (listener != null) listener.onAdClicked(shown); });
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (listener != null) listener.onAdLoaded(ad);
            if (isAttachedToWindow()) display();
        });
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        display();
    }

    private void display() {
        if (ad == null || displayed || destroyed) return;
        displayed = true;
        if (listener != null) listener.onAdDisplayed(ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
    }

    public void destroy() {
        destroyed = true;
        ad = null;
        removeAllViews();
    }
}
