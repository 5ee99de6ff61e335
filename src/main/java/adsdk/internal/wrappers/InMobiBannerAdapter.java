/*
 * Wraps an InMobiBanner so the SDK sees banner events before the app does. attachListener installs
 * internalListener on the banner, and every callback is forwarded to the app's listener found by
 * createListener. On fetch success it builds an ad response and checks it for blocking before
 * either the SDK or the app hears of it. release puts the app's listener back on the banner.
 */
package adsdk.internal.wrappers;

import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.Map;

public class InMobiBannerAdapter extends AdAdapterBase<InMobiBanner> {
    /**
     * The app's own listener, looked up in createListener; it stays null until then and is cleared
     * by release.
     */
    public BannerAdEventListener bannerListener = null;

    public InMobiBannerAdapter(AdLoaderParams loaderParams) {
        super(loaderParams);
        initBinding();
    }

    public final BannerAdEventListener internalListener = new BannerAdEventListener() {
        @Override
        public void onAdFetchSuccessful(InMobiBanner inMobiBanner, AdMetaInfo adMetaInfo) {
            super.onAdFetchSuccessful(inMobiBanner, adMetaInfo);

            // Runs before the response is built, detaching the wrapper's destroy hook once the
            // fetch succeeds.
            onDestroyReference();
            // Uses the bid info's "buyerName" when bid info exists, falling back to the InMobi
            // name when the key is absent or there is no bid info.
            String networkName = adMetaInfo.getBidInfo() != null ? adMetaInfo.getBidInfo().optString("buyerName", AdSdk.INMOBI.getName()) : AdSdk.INMOBI.getName();
            AdResponse adResponse = AdResponseFactory.INSTANCE.create(createInnerAd(adRef.get(), buildAdInfo(adRef.get(), adMetaInfo.getCreativeID(), adMetaInfo), networkName));
            // A blocked banner returns here, so neither the SDK listener nor the app's
            // onAdFetchSuccessful is called; other callbacks are still forwarded.
            if (isBlocked(adResponse, AdFormat.BANNER)) return;

            processUnit(adResponse.getInnerAd());

            if (getAdListener() != null) {
                getAdListener().onAdLoaded(adResponse.getLoadedAd());
            }

            if (bannerListener != null) {
                bannerListener.onAdFetchSuccessful(inMobiBanner, adMetaInfo);
            }
        }

        @Override
        public void onAdLoadSucceeded(InMobiBanner inMobiBanner, AdMetaInfo adMetaInfo) {
            super.onAdLoadSucceeded(inMobiBanner, adMetaInfo);
            if (bannerListener != null) {
                bannerListener.onAdLoadSucceeded(inMobiBanner, adMetaInfo);
            }
        }

        @Override
        public void onAdDismissed(InMobiBanner inMobiBanner) {
            super.onAdDismissed(inMobiBanner);
            if (getAdListener() != null) {
                // A banner dismiss is reported to the SDK listener as onStop.
                getAdListener().onStop();
            }
            if (bannerListener != null) {
                bannerListener.onAdDismissed(inMobiBanner);
            }

        }

        @Override
        public void onAdDisplayed(InMobiBanner inMobiBanner) {
            super.onAdDisplayed(inMobiBanner);
            if (bannerListener != null) {
                bannerListener.onAdDisplayed(inMobiBanner);
            }
        }

        @Override
        public void onAdFetchFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
            super.onAdFetchFailed(inMobiBanner, inMobiAdRequestStatus);
            if (bannerListener != null) {
                bannerListener.onAdFetchFailed(inMobiBanner, inMobiAdRequestStatus);
            }
        }

        @Override
        public void onRequestPayloadCreated(byte[] bytes) {
            super.onRequestPayloadCreated(bytes);
            if (bannerListener != null) {
                bannerListener.onRequestPayloadCreated(bytes);
            }
        }

        @Override
        public void onRequestPayloadCreationFailed(InMobiAdRequestStatus inMobiAdRequestStatus) {
            super.onRequestPayloadCreationFailed(inMobiAdRequestStatus);
            if (bannerListener != null) {
                bannerListener.onRequestPayloadCreationFailed(inMobiAdRequestStatus);
            }
        }

        @Override
        public void onRewardsUnlocked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
            super.onRewardsUnlocked(inMobiBanner, map);
            if (bannerListener != null) {
                bannerListener.onRewardsUnlocked(inMobiBanner, map);
            }
        }

        @Override
        public void onUserLeftApplication(InMobiBanner inMobiBanner) {
            super.onUserLeftApplication(inMobiBanner);
            if (bannerListener != null) {
                bannerListener.onUserLeftApplication(inMobiBanner);
            }
        }

        @Override
        public void onAdImpression(InMobiBanner inMobiBanner) {
            super.onAdImpression(inMobiBanner);
            if (bannerListener != null) {
                bannerListener.onAdImpression(inMobiBanner);
            }

        }

        @Override
        public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
            super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
            if (bannerListener != null) {
                bannerListener.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
            }
        }

        @Override
        public void onAdClicked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
            super.onAdClicked(inMobiBanner, map);
            if (bannerListener != null) {
                bannerListener.onAdClicked(inMobiBanner, map);
            }
        }
    };

    @Override
    public void createListener() {
        // Fetches the app's BannerAdEventListener for the current banner, so forwarding and
        // release have it.
        bannerListener = ListenerFactory.findListener(ListenerType.INMOBI_BANNER_LISTENER, BannerAdEventListener.class, adRef.get(), 3);
    }

    @Override
    public void attachListener() {
        if (adRef != null && adRef.get() != null) {
            // Replaces the app's listener on the banner; the app still gets every event through
            // internalListener's forwarding.
            adRef.get().setListener(internalListener);
        }
    }

    @Override
    public void release() {
        if (adRef != null && adRef.get() != null) {
            // Restored before super.release, while adRef still holds the banner.
            adRef.get().setListener(bannerListener);
        }
        super.release();
        bannerListener = null;
    }

    public AdInfo buildAdInfo(InMobiBanner ad, String creativeId, Object object) {
        // Only the creative id is kept; the meta-info argument is not read.
        AdInfo adInfo = new AdInfo(AdSdk.INMOBI, ad, AdFormat.BANNER);
        adInfo.setCreativeId(creativeId);
        return adInfo;
    }

    @Override
    public void registerBlockingListener() {}

    @Override
    public Object getAdObject() {
        // Returns null because banner events arrive through the listener set in attachListener,
        // not through an object handed out here.
        return null;
    }

}
