/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

public interface AppLovinInterstitialAdDialog {
    void setAdDisplayListener(AppLovinAdDisplayListener listener);
    void setAdClickListener(AppLovinAdClickListener listener);
    void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener);
    void setAdLoadListener(AppLovinAdLoadListener listener);
    /** Shows the ad; false when there is no activity to show it on. */
    boolean showAndRender(AppLovinAd ad);
}
