/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;
import com.applovin.impl.sdk.FullscreenAd;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialAd {
    private AppLovinInterstitialAd() {}

    /** A dialog that shows fullscreen ads over the given activity. */
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog() {
            private AppLovinAdDisplayListener display;
            private AppLovinAdClickListener click;
            private AppLovinAdVideoPlaybackListener playback;

            @Override public void setAdDisplayListener(AppLovinAdDisplayListener listener) { display = listener; }
            @Override public void setAdClickListener(AppLovinAdClickListener listener) { click = listener; }
            @Override public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) { playback = listener; }
            // This stub drops the load listener, since its dialog never loads an ad and only shows
            // the one passed to showAndRender. AppLovin's dialog can load an ad itself and reports
            // that load to this listener.
            @Override public void setAdLoadListener(AppLovinAdLoadListener listener) {}

            @Override public boolean showAndRender(AppLovinAd ad) {
                if (ad == null || !(context instanceof Activity)) return false;
                return FullscreenAd.show((Activity) context, "Ad " + ad.getAdIdNumber(), new FullscreenAd.Events() {
                    @Override public void displayed() {
                        if (display != null) display.adDisplayed(ad);
                        if (playback != null) playback.videoPlaybackBegan(ad);
                    }
                    @Override public void clicked() { if (click != null) click.adClicked(ad); }
                    @Override public void playbackEnded(double percentViewed, boolean fullyWatched) {
                        if (playback != null) playback.videoPlaybackEnded(ad, percentViewed, fullyWatched);
                    }
                    @Override public void hidden() { if (display != null) display.adHidden(ad); }
                });
            }
        };
    }
}
