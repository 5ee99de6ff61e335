/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;
import com.applovin.impl.sdk.FullscreenAd;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinErrorCodes;
import com.applovin.sdk.AppLovinSdk;
import java.util.HashMap;
import java.util.Map;

/**
 * A rewarded video of a zone: preload, then show once. Watching the video to its end verifies the
 * reward; closing it first fails the validation with INCENTIVIZED_USER_CLOSED_VIDEO.
 */
public final class AppLovinIncentivizedInterstitial {
    private final String zoneId;
    private final AppLovinSdk sdk;
    private AppLovinAd ad;

    private AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk) {
        this.zoneId = zoneId;
        this.sdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId, sdk);
    }

    public void preload(AppLovinAdLoadListener listener) {
        sdk.getAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener() {
            @Override public void adReceived(AppLovinAd received) {
                ad = received;
                if (listener != null) listener.adReceived(received);
            }
            @Override public void failedToReceiveAd(int errorCode) {
                ad = null;
                if (listener != null) listener.failedToReceiveAd(errorCode);
            }
        });
    }

    public boolean isAdReadyToDisplay() { return ad != null; }

    public void show(Context context, AppLovinAdRewardListener reward, AppLovinAdVideoPlaybackListener playback,
                     AppLovinAdDisplayListener display, AppLovinAdClickListener click) {
        AppLovinAd shown = ad;
        if (shown == null || !(context instanceof Activity)) return;
        ad = null;
        FullscreenAd.show((Activity) context, "Rewarded ad " + shown.getAdIdNumber(), new FullscreenAd.Events() {
            @Override public void displayed() {
                if (display != null) display.adDisplayed(shown);
                if (playback != null) playback.videoPlaybackBegan(shown);
            }
            @Override public void clicked() { if (click != null) click.adClicked(shown); }
            @Override public void playbackEnded(double percentViewed, boolean fullyWatched) {
                if (playback != null) playback.videoPlaybackEnded(shown, percentViewed, fullyWatched);
                if (reward == null) return;
                // This stub settles the reward on the device. A full watch gives
                // userRewardVerified with only zone_id and ad_id, an early close gives
                // validationRequestFailed, and over quota or rejected never happen. AppLovin
                // instead validates the reward with its server, which can give either of those
                // answers.
                if (fullyWatched) {
                    Map<String, String> response = new HashMap<>();
                    response.put("zone_id", zoneId);
                    response.put("ad_id", String.valueOf(shown.getAdIdNumber()));
                    reward.userRewardVerified(shown, response);
                } else {
                    reward.validationRequestFailed(shown, AppLovinErrorCodes.INCENTIVIZED_USER_CLOSED_VIDEO);
                }
            }
            @Override public void hidden() { if (display != null) display.adHidden(shown); }
        });
    }
}
