/*
 * Intercepts rewarded-ad callbacks from the Fyber SDK, lets the adapter base inspect the ad, and
 * forwards every callback to the publisher's RewardedListener. onAvailable is the entry point: it
 * builds an AdInfo for the placement, passes a built AdPresenter to handleAd, and caches the
 * resulting getAdData() in currentAd. Click, hide and show report to that cached AdData, so they
 * reach ad data only after some onAvailable has run. Completion, request start, show failure and
 * unavailability are forwarded with no adapter work.
 */
package adsdk.internal.wrappers;

import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.appharbr.sdk.engine.mediators.fyber.rewarded.FyberRewardedAd;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.rewarded.RewardedListener;

/**
 * Facade between Fyber Rewarded Video Ads and AppHarbr Ads
 *
 */
public class FyberRewardedAdapter extends AdAdapterBase<FyberRewardedAd> {

    /**
     * Null is allowed and checked at each forward; a listener of another type fails the cast in
     * the constructor.
     */
    public final RewardedListener listener;
    /**
     * Snapshot of getAdData() taken right after handleAd; null until the first onAvailable and
     * replaced on each later one.
     */
    public AdData currentAd;

    public final RewardedListener internalListener = new RewardedListener() {
        @Override
        public void onAvailable(String placementId) {
            prepareAd();

            // The AdInfo starts with the wrapped ad's own placement id and a null request id; the
            // next line overwrites the placement with the id the SDK reported.
            AdInfo info = createAdInfo(adRef.get(), null, null);
            ((AdInfo)info).setPlacementId(placementId);

            FyberRewardedAdapter.this.handleAd(new AdPresenterBuilder()
                    .build(new AdPresenter(lifecycle, info, adRef, eventHub, appHarbrListener, biddingInfo)));

            // Cached here so later callbacks keep reporting to the ad data created for this
            // availability.
            currentAd = FyberRewardedAdapter.this.getAdData();

            if (getAdData() != null) {
                getAdData().onAdLoaded(adRef.get());
            }

            if (listener != null) {
                listener.onAvailable(placementId);
            }
        }

        @Override
        public void onClick(String placementId) {
            if (currentAd != null) {
                currentAd.onAdClicked();
            }

            if (listener != null) {
                listener.onClick(placementId);
            }
        }

        @Override
        public void onCompletion(String placementId, boolean b) {
            if (listener != null) {
                listener.onCompletion(placementId, b);
            }
        }

        @Override
        public void onHide(String placementId) {
            if (currentAd != null) {
                currentAd.onAdClosed();
            }

            if (listener != null) {
                listener.onHide(placementId);
            }
        }

        @Override
        public void onRequestStart(String placementId, String requestId) {
            if (listener != null) {
                listener.onRequestStart(placementId, requestId);
            }
        }

        @Override
        public void onShow(String placementId, ImpressionData impressionData) {
            // The lifecycle is told on the calling thread, while the ad data's onAdShown goes
            // through UiThreads.run with a null ad object.
            lifecycle.notifyShown();

            UiThreads.run(() -> {
                if (currentAd != null) {
                    currentAd.onAdShown(null);
                }
            });

            if (listener != null) {
                listener.onShow(placementId, impressionData);
            }
        }

        @Override
        public void onShowFailure(String placementId, ImpressionData impressionData) {
            if (listener != null) {
                listener.onShowFailure(placementId, impressionData);
            }
        }

        @Override
        public void onUnavailable(String placementId) {
            if (listener != null) {
                listener.onUnavailable(placementId);
            }
        }
    };

    public FyberRewardedAdapter(AdLoaderParams params) {
        super(params);

        this.listener = (RewardedListener)params.getPublisherListener();

        initListeners();
    }

    @Override
    public Object getListenerObject() {
        return internalListener;
    }

    //region AdAdapterBase implementation

    public AdInfo createAdInfo(FyberRewardedAd rewardedAd, String responseId, Object assetResponse) {
        // responseId becomes the request id; the only call in this file passes null, so it stays
        // null.
        AdInfo info = new AdInfo(AdSdk.FYBER, rewardedAd, AdFormat.REWARDED,
                rewardedAd.getPlacementId());

        info.setRequestId(responseId);

        return info;
    }

    //endregion

    @Override
    public void onStart() {}

    @Override
    public void attachCallback() {}

    @Override
    public void onCreate() {}
}
