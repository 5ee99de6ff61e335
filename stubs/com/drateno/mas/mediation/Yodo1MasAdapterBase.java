/*
 * Stand-in for the mediation SDK's network-adapter base (outside code): the mediation SDK loads a
 * network adapter by class name, initializes it and builds its format adapters from the
 * *AdapterClass() classes.
 */
package com.drateno.mas.mediation;

import android.app.Activity;

import com.drateno.mas.appopenad.Yodo1MasAppOpenAdapterBase;
import com.drateno.mas.banner.Yodo1MasBannerAdapterBase;
import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.interstitial.Yodo1MasInterstitialAdapterBase;
import com.drateno.mas.nativeads.Yodo1MasNativeAdapterBase;
import com.drateno.mas.reward.Yodo1MasRewardAdapterBase;
import com.drateno.mas.rewardedinterstitial.Yodo1MasRewardedInterstitialAdapterBase;

public abstract class Yodo1MasAdapterBase implements Yodo1MasAdvert {
    /** Set by the adapter once its network SDK is initialized. */
    protected boolean init;

    /** What the mediation SDK initializes a network with. */
    public static class Config {
        public String appId;

        public Config(String appId) {
            this.appId = appId;
        }
    }

    public interface InitCallback {
        void onAdapterInitSuccessful(String advertCode);

        void onAdapterInitFailed(String advertCode, Yodo1MasError error);
    }

    public abstract String getAdvertCode();

    public abstract String networkName();

    public abstract String getSDKVersion();

    public abstract String getMediationVersion();

    public void initSDK(Activity activity, Config config, InitCallback callback) {
    }

    public boolean isInitSDK() {
        return init;
    }

    public void updatePrivacy() {
    }

    public void updateUserIdentifier(String customUserId) {
    }

    public abstract Class<? extends Yodo1MasRewardAdapterBase> rewardAdapterClass();

    public abstract Class<? extends Yodo1MasInterstitialAdapterBase> interstitialAdapterClass();

    public abstract Class<? extends Yodo1MasBannerAdapterBase> bannerAdapterClass();

    public abstract Class<? extends Yodo1MasNativeAdapterBase> nativeAdapterClass();

    public abstract Class<? extends Yodo1MasAppOpenAdapterBase> appOpenAdapterClass();

    public abstract Class<? extends Yodo1MasRewardedInterstitialAdapterBase> rewardedInterstitialAdapterClass();

    public abstract boolean isMax();
}
