/*
 * Wraps an AdColony banner listener so each ad view callback is first handled by the shared
 * adapter base and then forwarded unchanged to the publisher's listener from the loader params.
 * The constructor stores that listener and calls initListeners, and getListenerObject returns
 * internalListener, so the SDK talks to internalListener. A filled request stores the view in the
 * wrapper held by adRef, wraps it in an AdPresenter passed to handleAd, and only then tells the ad
 * data and the publisher.
 */
package adsdk.internal.wrappers;

import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyZone;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.appharbr.sdk.engine.mediators.adcolony.banner.AdColonyBannerWrapper;

/**
 * Facade between AdColony Banner Ads and AppHarbr Ads
 */
public class AdColonyBannerAdapter extends AdAdapterBase<AdColonyBannerWrapper> {
    /**
     * Cast from params.getPublisherListener(); it may be null, so every forward checks it, and a
     * listener of another type makes the constructor throw ClassCastException.
     */
    public final AdColonyAdViewListener listener;

    public final com.adcolony.sdk.AdColonyAdViewListener internalListener = new com.adcolony.sdk.AdColonyAdViewListener() {
        @Override
        public void onClicked(AdColonyAdView ad) {
            super.onClicked(ad);

            if (listener != null) {
                listener.onClicked(ad);
            }
        }

        @Override
        public void onClosed(AdColonyAdView ad) {
            super.onClosed(ad);

            // Closing stops the current ad data before the publisher hears of it; getAdData() is
            // null when no ad was handled.
            if (getAdData() != null) {
                getAdData().onStop();
            }

            if (listener != null) {
                listener.onClosed(ad);
            }
        }

        @Override
        public void onLeftApplication(AdColonyAdView ad) {
            super.onLeftApplication(ad);

            if (listener != null) {
                listener.onLeftApplication(ad);
            }
        }

        @Override
        public void onOpened(AdColonyAdView ad) {
            super.onOpened(ad);

            if (listener != null) {
                listener.onOpened(ad);
            }
        }

        @Override
        public void onRequestFilled(AdColonyAdView ad) {
            // The view must be stored first, because createAdInfo reads the zone id through
            // getAdColonyAdView(); adRef.get() is dereferenced without a null check.
            adRef.get().setAdColonyAdView(ad);
            prepareAd();

            // The presenter gets the wrapper's container so handleAd acts on the banner in place;
            // the response id and asset response are null for this format.
            AdPresenter presenter = new AdPresenter(lifecycle, createAdInfo(adRef.get(), null, null), ad, eventHub,
                    appHarbrListener, biddingInfo);
            presenter.setContainer(AdColonyBannerAdapter.this.adRef.get().getContainer());

            AdColonyBannerAdapter.this.handleAd(new AdShowAction(presenter));

            if (getAdData() != null) {
                getAdData().onAdLoaded(ad);
            }

            if (listener != null) {
                listener.onRequestFilled(ad);
            }
        }

        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            super.onRequestNotFilled(zone);

            if (listener != null) {
                listener.onRequestNotFilled(zone);
            }
        }
    };

    public AdColonyBannerAdapter(AdLoaderParams params) {
        super(params);
    
        listener = (AdColonyAdViewListener)params.getPublisherListener();

        this.initListeners();
    }

    @Override
    public Object getListenerObject() {
        return internalListener;
    }

    //region AdAdapterBase implementation

    public AdInfo createAdInfo(AdColonyBannerWrapper bannerWrapper, String responseId, Object assetResponse) {
        return new AdInfo(AdSdk.ADCOLONY, bannerWrapper.getContainer(), AdFormat.BANNER,
                bannerWrapper.getAdColonyAdView().getZoneId());
    }

    //endregion

    @Override
    public void onStart() {}

    @Override
    public void attachCallback() {}

    @Override
    public void onCreate() {}
}
