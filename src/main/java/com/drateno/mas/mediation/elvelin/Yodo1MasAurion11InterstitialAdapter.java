/*
 * Drives one interstitial instance per load and turns its listener events into the base adapter
 * callbacks. loadInterstitialAdvert discards any earlier instance, marks the status LOADING and,
 * on the main thread, creates a new instance, attaches the shared adListener and loads. The
 * loaded, shown and revenue events copy the SDK's ad info onto this adapter before notifying. Load
 * failure, show failure and close each release the instance and clear that info. An instance is
 * therefore used once: after it closes, a new load is needed before another show.
 */
package com.drateno.mas.mediation.elvelin;

import android.app.Activity;
import android.text.TextUtils;

import com.elvelin.sirius.api.AdInfo;
import com.elvelin.sirius.api.InterstitialAd;
import com.elvelin.sirius.api.InterstitialAdListener;
import com.elvelin.sirius.api.LoadError;
import com.elvelin.sirius.api.ShowError;
import com.elvelin.sirius.sdk.A11;
import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.Yodo1MasLog;
import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.interstitial.Yodo1MasInterstitialAdapterBase;
import com.drateno.mas.mediation.Yodo1MasAdapterBase;
import com.drateno.mas.utils.Yodo1MasAdRequestTrackUtil;

/**
 * Elvelin Interstitial 适配器。
 * <p>
 * 调用 {@code A11.INSTANCE.getInterstitialAd(adUnitId)} 创建插屏广告，
 * 调用 {@code load(activity)} 加载广告，调用 {@code show(activity)} 展示广告。
 * </p>
 */
public class Yodo1MasAurion11InterstitialAdapter extends Yodo1MasInterstitialAdapterBase {


    /**
     * Elvelin 插屏广告实例。
     */
    private InterstitialAd interstitialAd;

    /**
     * Ad ids go to the base class, which supplies getAdUnitId.
     */
    public Yodo1MasAurion11InterstitialAdapter(AdId adIds) {
        super(adIds);
    }

    /**
     * Elvelin 插屏广告监听器。
     */
    private final InterstitialAdListener adListener = new InterstitialAdListener() {
        // One listener is shared by every instance this adapter creates. releaseInterstitialAd
        // detaches it from an instance before that instance is dropped.
        @Override
        public void onInterstitialAdLoaded(AdInfo data) {
            String adUnitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onInterstitialAdLoaded, interstitial: " + adUnitId + ", " + Yodo1MasAurion11Util.formatAdImpressionValue(data));
            Yodo1MasAurion11AdInfo adInfo = Yodo1MasAurion11Util.toAdInfo(adUnitId, data);
            // The info is applied before the request result is built and callbackLoad runs, so
            // both see this load's values.
            Yodo1MasAurion11Util.applyAdInfo(Yodo1MasAurion11InterstitialAdapter.this, adInfo);
            // true marks a successful request, and both error arguments are null.
            adRequestResult = Yodo1MasAdRequestTrackUtil.getMediationAdRequestResult(Yodo1Mas.AdType.Interstitial,
                    advertCode, adSource, getAdUnitId(), true, getAdLoadDuration(), null, null);
            callbackLoad(adRequestResult);
        }

        @Override
        public void onInterstitialAdLoadFailed(LoadError error) {
            String adUnitId = getAdUnitId();
            String errorMessage = Yodo1MasAurion11Util.mapLoadError(error);
            Yodo1MasLog.d(TAG, "method: onInterstitialAdFailedToLoad, interstitial: " + adUnitId + ", error: " + errorMessage);
            // The instance and ad info are cleared before callbackError, so a retry starts from no
            // instance and no stale info.
            releaseInterstitialAd();
            Yodo1MasAurion11Util.resetAdInfo(Yodo1MasAurion11InterstitialAdapter.this);
            // Load failures use -600202, and show failures below use -600201.
            Yodo1MasError yodo1MasError = new Yodo1MasError(-600202, errorMessage);
            adRequestResult = Yodo1MasAdRequestTrackUtil.getMediationAdRequestResult(Yodo1Mas.AdType.Interstitial,
                    advertCode, adSource, getAdUnitId(), false, getAdLoadDuration(), null, errorMessage);
            callbackError(yodo1MasError, 0, errorMessage, adRequestResult);
        }

        @Override
        public void onInterstitialAdShown(AdInfo adInfo) {
            String adUnitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onInterstitialAdShown, interstitial: " + adUnitId + ", " + Yodo1MasAurion11Util.formatAdImpressionValue(adInfo));
            Yodo1MasAurion11AdInfo adInfo1 = Yodo1MasAurion11Util.toAdInfo(adUnitId, adInfo);
            Yodo1MasAurion11Util.applyAdInfo(Yodo1MasAurion11InterstitialAdapter.this, adInfo1);
            // callbackOpen runs only after the shown ad's info is copied onto the adapter.
            callbackOpen();
        }

        @Override
        public void onInterstitialAdShowFailed(AdInfo adInfo, ShowError error) {
            String errorMessage = Yodo1MasAurion11Util.mapShowError(error);
            Yodo1MasLog.d(TAG, "method: onInterstitialAdFailedToShow, error: " + errorMessage);
            releaseInterstitialAd();
            Yodo1MasAurion11Util.resetAdInfo(Yodo1MasAurion11InterstitialAdapter.this);
            Yodo1MasError yodo1MasError = new Yodo1MasError(-600201, errorMessage);
            // The request result is null because this failure is not part of a load request.
            callbackError(yodo1MasError, 0, errorMessage, null);
        }

        @Override
        public void onInterstitialAdClicked(AdInfo data) {
            Yodo1MasLog.d(TAG, "method: onInterstitialAdClicked, interstitial: " + getAdUnitId());
            callbackClick();
        }

        @Override
        public void onInterstitialAdClosed(AdInfo data) {
            String adUnitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onInterstitialAdClosed, interstitial: " + adUnitId);
            // The field becomes null here, so isInterstitialAdLoaded returns false until the next
            // load.
            releaseInterstitialAd();
            Yodo1MasAurion11Util.resetAdInfo(Yodo1MasAurion11InterstitialAdapter.this);
            callbackClose();
        }

        @Override
        public void onInterstitialAdRevenue(AdInfo data) {
            String adUnitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onInterstitialAdRevenue, interstitial: " + adUnitId + ", " + Yodo1MasAurion11Util.formatAdImpressionValue(data));
            Yodo1MasAurion11AdInfo adInfo = Yodo1MasAurion11Util.toAdInfo(adUnitId, data);
            // The info is refreshed from the revenue event before callbackPayRevenue, so the
            // payout uses this event's values.
            Yodo1MasAurion11Util.applyAdInfo(Yodo1MasAurion11InterstitialAdapter.this, adInfo);
            callbackPayRevenue();
        }
    };

    /**
     * 判断插屏广告是否已加载。
     *
     * @return 加载状态
     */
    @Override
    public boolean isInterstitialAdLoaded() {
        // Both the SDK instance and the base class's loaded state are required. A released
        // instance reads as not loaded whatever the base status says.
        return interstitialAd != null && super.isInterstitialAdLoaded();
    }

    /**
     * 加载插屏广告。
     *
     * @param activity 宿主 Activity
     */
    @Override
    public void loadInterstitialAdvert(Activity activity) {
        super.loadInterstitialAdvert(activity);
        final String adKey = getAdUnitId();
        // The method returns without any callback when the unit id is empty, the activity is null,
        // or a load is already running.
        if (TextUtils.isEmpty(adKey) || activity == null || interstitialStatus == AdvertStatus.LOADING) {
            return;
        }
        // Any previous instance is released before the new load starts.
        destroy();
        Yodo1MasLog.d(TAG, "method: loadInterstitialAdvert, loading interstitial ad...");
        // The status and start time are set on the calling thread before the main-thread work is
        // posted. A second call made in between therefore already hits the LOADING guard.
        interstitialStatus = AdvertStatus.LOADING;
        adLoadStartTimeStamp = System.currentTimeMillis();
        Yodo1MasAurion11Util.runOnMainThread(() -> {
            // The instance is created and loaded on the main thread, and the field is assigned
            // there too.
            interstitialAd = A11.INSTANCE.getInterstitialAd(adKey);
            interstitialAd.setListener(adListener);
            interstitialAd.load(activity);
        });
    }

    /**
     * 展示插屏广告。
     *
     * @param activity 宿主 Activity
     */
    @Override
    public void showInterstitialAdvertFromActivity(Activity activity) {
        super.showInterstitialAdvertFromActivity(activity);
        if (!isInterstitialAdLoaded() || activity == null || interstitialAd == null) {
            return;
        }
        Yodo1MasLog.d(TAG, "method: showInterstitialAdvert, show interstitial ad...");
        Yodo1MasAurion11Util.runOnMainThread(() -> interstitialAd.show(activity));
    }

    /**
     * 销毁插屏广告相关资源。
     */
    @Override
    public void destroy() {
        super.destroy();
        releaseInterstitialAd();
    }

    /**
     * 释放插屏广告实例。
     */
    private void releaseInterstitialAd() {
        if (interstitialAd != null) {
            // The listener is detached before the reference is dropped. The null check makes
            // repeated calls harmless.
            interstitialAd.setListener(null);
            interstitialAd = null;
        }
    }
}
