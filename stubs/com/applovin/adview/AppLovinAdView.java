/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.adview;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

/**
 * A banner view. Loads through the SDK's ad service; a rendered ad is displayed once the view is on
 * a window, a tap on it is a click, and it is hidden when replaced or when the view is destroyed.
 */
public class AppLovinAdView extends FrameLayout {
    private final AppLovinSdk sdk;
    private final AppLovinAdSize size;
    private final String zoneId;
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdClickListener clickListener;
    private AppLovinAdLoadListener loadListener;
    private AppLovinAd ad;
    private boolean displayed;
    private boolean destroyed;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, String zoneId, Context context) {
        super(context);
        this.sdk = sdk;
        this.size = size;
        this.zoneId = zoneId;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) { displayListener = listener; }

    public void setAdClickListener(AppLovinAdClickListener listener) { clickListener = listener; }

    public void setAdLoadListener(AppLovinAdLoadListener listener) { loadListener = listener; }

    /** Loads the next ad of the zone; the load listener gets it, and the caller renders it. */
    public void loadNextAd() {
        AppLovinAdLoadListener listener = loadListener;
        sdk.getAdService().loadNextAd(zoneId, size, new AppLovinAdLoadListener() {
            @Override public void adReceived(AppLovinAd received) { if (!destroyed && listener != null) listener.adReceived(received); }
            @Override public void failedToReceiveAd(int errorCode) { if (!destroyed && listener != null) listener.failedToReceiveAd(errorCode); }
        });
    }

    public void renderAd(AppLovinAd newAd) {
        if (destroyed || newAd == null) return;
        hideCurrent();
        ad = newAd;
        removeAllViews();
        TextView content = new TextView(getContext());
        content.setText("Ad " + newAd.getAdIdNumber() + " \u00b7 " + zoneId);
        content.setGravity(Gravity.CENTER);
        content.setContentDescription("ad");
        content.setOnClickListener(v -> { if (clickListener != null && ad != null) clickListener.adClicked(ad); });
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (isAttachedToWindow()) display();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        display();
    }

    private void display() {
        if (ad == null || displayed) return;
        displayed = true;
        if (displayListener != null) displayListener.adDisplayed(ad);
    }

    private void hideCurrent() {
        if (ad != null && displayed && displayListener != null) displayListener.adHidden(ad);
        displayed = false;
    }

    public void destroy() {
        if (destroyed) return;
        hideCurrent();
        destroyed = true;
        ad = null;
        removeAllViews();
    }
}
