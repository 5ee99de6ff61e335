/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.mediation.ads;

import com.applovin.impl.mediation.FullscreenMaxAd;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import java.util.HashMap;
import java.util.Map;

/** One rewarded ad per ad unit id; watching its video to the end rewards the user. */
public class MaxRewardedAd extends FullscreenMaxAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAd(String adUnitId) { super(MaxAdFormat.REWARDED, adUnitId); }

    public static synchronized MaxRewardedAd getInstance(String adUnitId) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, ad);
        }
        return ad;
    }

    @Override protected void onPlaybackEnded(MaxAdListener listener, MaxAd ad, boolean fullyWatched) {
        if (fullyWatched && listener instanceof MaxRewardedAdListener) {
            ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward() {
                @Override public String getLabel() { return ""; }
                @Override public int getAmount() { return 1; }
            });
        }
    }
}
