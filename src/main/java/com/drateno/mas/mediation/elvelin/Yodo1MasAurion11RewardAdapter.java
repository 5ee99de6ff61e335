/*
 * Wraps a third-party rewarded ad so it runs under the base reward adapter. loadRewardAdvert
 * creates a RewardedAd on the main thread, attaches the shared adListener and starts the load. The
 * listener's callbacks copy impression data into base-class fields through the util class, then
 * report load, error, open, click, reward, close and revenue events to the base class. The
 * rewardedAd field is the shared state: it is replaced on each load and cleared by
 * releaseRewardedAd on load failure, show failure, close or destroy. Its presence gates both
 * isRewardAdLoaded and showing.
 */
package com.drateno.mas.mediation.elvelin;

import android.app.Activity;
import android.text.TextUtils;

import com.elvelin.sirius.api.AdInfo;
import com.elvelin.sirius.api.LoadError;
import com.elvelin.sirius.api.RewardedAd;
import com.elvelin.sirius.api.RewardedAdListener;
import com.elvelin.sirius.api.ShowError;
import com.elvelin.sirius.sdk.A11;
import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.Yodo1MasLog;
import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.mediation.Yodo1MasAdapterBase;
import com.drateno.mas.reward.Yodo1MasRewardAdapterBase;
import com.drateno.mas.utils.Yodo1MasAdRequestTrackUtil;

public class Yodo1MasAurion11RewardAdapter extends Yodo1MasRewardAdapterBase {

    /**
     * Set only inside the main-thread runnable, so it can still be null just after
     * loadRewardAdvert returns when the load was posted from another thread.
     */
    private RewardedAd rewardedAd;

    public Yodo1MasAurion11RewardAdapter(Yodo1MasAdapterBase.AdId adId) {
        super(adId);
    }

    @Override
    public boolean isRewardAdLoaded() {
        // Requires an ad object as well as the base class's loaded state, so an ad that has been
        // released reports as not loaded.
        return rewardedAd != null && super.isRewardAdLoaded();
    }

    @Override
    public void loadRewardAdvert(Activity activity) {
        super.loadRewardAdvert(activity);

        final String adUnitId = getAdUnitId();
        // TextUtils.isEmpty covers both null and empty ids. The LOADING check stops repeated calls
        // from starting a second request while one is pending.
        if (TextUtils.isEmpty(adUnitId) || rewardStatus == Yodo1MasAdapterBase.AdvertStatus.LOADING) {
            return;
        }
        // Drops any previous ad and detaches its listener before the new one is created, so
        // callbacks from the old object no longer reach this adapter.
        destroy();

        Yodo1MasLog.d(TAG, "method: loadRewardAdvert, loading reward ad...");
        rewardStatus = Yodo1MasAdapterBase.AdvertStatus.LOADING;
        // Start point for getAdLoadDuration, which the load success and failure callbacks pass
        // into the request result.
        adLoadStartTimeStamp = System.currentTimeMillis();

        // SDK objects are created and loaded on the main thread; from any other thread this is
        // posted, so loading begins after the method returns.
        Yodo1MasAurion11Util.runOnMainThread(() -> {
            rewardedAd = A11.INSTANCE.getRewardedAd(adUnitId);
            rewardedAd.setListener(adListener);
            rewardedAd.load(activity);
        });
    }

    @Override
    public void showRewardAdvertFromActivity(Activity activity) {
        super.showRewardAdvertFromActivity(activity);

        // When no ad is ready, the call does nothing and no error callback is raised.
        if (isRewardAdLoaded() && rewardedAd != null) {
            Yodo1MasLog.d(TAG, "method: showRewardAdvert, show reward ad...");
            Yodo1MasAurion11Util.runOnMainThread(() -> rewardedAd.show(activity));
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        releaseRewardedAd();
    }

    /**
     * Clears the listener before dropping the reference so the released ad cannot deliver further
     * events; does nothing when no ad is held.
     */
    private void releaseRewardedAd() {
        if (rewardedAd != null) {
            rewardedAd.setListener(null);
            rewardedAd = null;
        }
    }

    /**
     * One listener instance is reused for every RewardedAd this adapter creates, so all callbacks
     * act on the adapter's current fields.
     */
    private final RewardedAdListener adListener = new RewardedAdListener() {

        @Override
        public void onRewardedAdLoaded(AdInfo adInfo) {
            String adUnitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onRewardedAdLoaded, rewarded: " + adUnitId + ", " + Yodo1MasAurion11Util.formatAdImpressionValue(adInfo));
            // Runs before the request result is built, so adSource below already holds the network
            // name from this fill.
            Yodo1MasAurion11Util.applyAdInfo(Yodo1MasAurion11RewardAdapter.this, Yodo1MasAurion11Util.toAdInfo(adUnitId, adInfo));

            adRequestResult = Yodo1MasAdRequestTrackUtil.getMediationAdRequestResult(Yodo1Mas.AdType.Reward, advertCode, adSource, getAdUnitId(), true, getAdLoadDuration(), null, null);

            callbackLoad(adRequestResult);
        }

        @Override
        public void onRewardedAdLoadFailed(LoadError error) {
            String adUnitId = getAdUnitId();
            String errorCode = Yodo1MasAurion11Util.mapLoadError(error);
            Yodo1MasLog.d(TAG, "method: onRewardedAdFailedToLoad, rewarded: " + adUnitId + ", error: " + errorCode);
            // Releasing the ad makes isRewardAdLoaded false, and the reset removes revenue figures
            // left from an earlier fill.
            Yodo1MasAurion11RewardAdapter.this.releaseRewardedAd();
            Yodo1MasAurion11Util.resetAdInfo(Yodo1MasAurion11RewardAdapter.this);

            // Load failures use code -600202, while show failures below use -600201.
            Yodo1MasError mErrorObj = new Yodo1MasError(-600202, errorCode);
            adRequestResult = Yodo1MasAdRequestTrackUtil.getMediationAdRequestResult(Yodo1Mas.AdType.Reward, advertCode, adSource, getAdUnitId(), false, getAdLoadDuration(), null, errorCode);
            callbackError(mErrorObj, 0, errorCode, adRequestResult);
        }

        @Override
        public void onRewardedAdShown(AdInfo adInfo) {
            String adUnitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onRewardedAdShown, rewarded: " + adUnitId + ", " + Yodo1MasAurion11Util.formatAdImpressionValue(adInfo));
            Yodo1MasAurion11Util.applyAdInfo(Yodo1MasAurion11RewardAdapter.this, Yodo1MasAurion11Util.toAdInfo(adUnitId, adInfo));
            callbackOpen();
        }

        @Override
        public void onRewardedAdShowFailed(AdInfo adInfo, ShowError error) {
            String errorCode = Yodo1MasAurion11Util.mapShowError(error);
            Yodo1MasLog.d(TAG, "method: onRewardedAdFailedToShow, error: " + errorCode);
            Yodo1MasAurion11RewardAdapter.this.releaseRewardedAd();
            Yodo1MasAurion11Util.resetAdInfo(Yodo1MasAurion11RewardAdapter.this);

            Yodo1MasError mErrorObj = new Yodo1MasError(-600201, errorCode);
            // Unlike a load failure, no request result is built or passed for a failed show.
            callbackError(mErrorObj, 0, errorCode, null);
        }

        @Override
        public void onRewardedAdClicked(AdInfo adInfo) {
            Yodo1MasLog.d(TAG, "method: onRewardedAdClicked, rewarded: " + getAdUnitId());
            callbackClick();
        }

        @Override
        public void onRewardedAdRewardEarned(AdInfo adInfo) {
            Yodo1MasLog.d(TAG, "method: onRewardedAdEarned, rewarded: " + getAdUnitId());
            callbackEarned();
        }

        @Override
        public void onRewardedAdClosed(AdInfo adInfo) {
            String adUnitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onRewardedAdClosed, rewarded: " + adUnitId);
            // The ad is used once: it is released on close, so another show needs a new load.
            releaseRewardedAd();
            Yodo1MasAurion11Util.resetAdInfo(Yodo1MasAurion11RewardAdapter.this);
            callbackClose();
        }

        @Override
        public void onRewardedAdRevenue(AdInfo adInfo) {
            String adUnitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onRewardedAdRevenue, rewarded: " + adUnitId + ", " + Yodo1MasAurion11Util.formatAdImpressionValue(adInfo));
            // Refreshes revenue and network fields from this impression so they are current when
            // callbackPayRevenue runs.
            Yodo1MasAurion11Util.applyAdInfo(Yodo1MasAurion11RewardAdapter.this, Yodo1MasAurion11Util.toAdInfo(adUnitId, adInfo));
            callbackPayRevenue();
        }
    };
}
