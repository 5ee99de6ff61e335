/*
 * Wraps a MAX banner view so that its ad callbacks and its revenue callbacks both pass through
 * internal listeners first. The app listener comes from the constructor params or is pulled from
 * the view by the extractor, and attachListener installs internalAdListener only when one was
 * found. On the first verified load, installRevenueTracking reads the inner implementation's
 * revenue listener by reflection and replaces it. Each paid event is then published on the event
 * hub before it is forwarded. Load handling happens inside onAdLoaded: AdInfo is completed with
 * creative, unit and revenue data on a background task, and the app hears onAdLoaded on the main
 * thread.
 */
package adsdk.internal.wrappers;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.applovin.impl.mediation.ads.MaxAdViewImpl;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"ConstantConditions", "unused"})
public class MaxBannerWrapper extends AdWrapperBase<MaxAdView> {
    // Set once installRevenueTracking starts, so the hook is attempted at most once per wrapper
    // across loads. Nothing in this class clears it.
    public final AtomicBoolean revenueHookAttached = new AtomicBoolean(false);

    /**
     * Custom inner ad listener for receiving callbacks.
     */
    public final MaxAdViewAdListener internalAdListener = new MaxAdViewAdListener() {
        @Override
        public void onAdClicked(MaxAd ad) {
            if (getListener() != null) {
                getListener().onAdClicked();
            }

            if (adListener != null) {
                adListener.onAdClicked(ad);
            }
        }

        @Override
        public void onAdCollapsed(MaxAd ad) {
            if (adListener != null) {
                adListener.onAdCollapsed(ad);
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            if (adListener != null) {
                adListener.onAdDisplayFailed(ad, error);
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            if (getListener() != null) {
                getListener().onAdDisplayed(ad);
            }

            if (adListener != null) {
                adListener.onAdDisplayed(ad);
                notifyAdOpened();
            }
        }

        @Override
        public void onAdExpanded(MaxAd ad) {
            if (adListener != null) {
                adListener.onAdExpanded(ad);
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            if (adListener != null) {
                adListener.onAdHidden(ad);
                notifyAdClosed();
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitIdentifier, MaxError error) {
            if (adListener != null) {
                adListener.onAdLoadFailed(adUnitIdentifier, error);
            }
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            // Load handling runs inline here rather than in a separate handleLoadResult.
            notifyAdLoaded();
            resetLoadState();

            DirectMediationAdNotVerifyReason notVerifyReason = AdVerifierHolder.verifier.getNotVerifyReason();

            // A non-null verifier reason or a missing view sends control to the else branch, which
            // skips recording.
            if (adRef != null && adRef.get() != null && notVerifyReason == null) {
                installRevenueTracking();

                // For this network, responseId holds the creative id.
                responseId = ad.getCreativeId();

                final AdInfo adInfo = createAdInfo(adRef.get(), null, null);
                if (ad.getSize() != null) {
                    adInfo.setAdSize(new AdSizeInfo(
                            AdFormat.BANNER,
                            ad.getSize().getWidth(),
                            ad.getSize().getHeight()));
                }

                TaskRunner.getInstance().execute(new AsyncTask(() -> {
                    // Returns early if the view went away before the background task ran.
                    if (adRef == null || adRef.get() == null) {
                        return;
                    }

                    // Creative id, unit id and revenue are filled in from the loaded MaxAd here,
                    // completing the AdInfo built on the calling thread.
                    adInfo.setCreativeId(ad.getCreativeId());
                    adInfo.setAdUnitId(ad.getAdUnitId());

                    adInfo.setRevenue(AdRevenueExtractor.extractor.extractRevenue(ad));
                    adInfo.setRevenueDetails(AdRevenueExtractor.extractor.extractRevenueDetails(ad));

                    // With a bidding handler, the adapter class is read from the AdInfo extras
                    // under adapter_class, or is an empty string when there are no extras. Without
                    // a bidding handler it is extracted from the ad.
                    String adapterClass = biddingHandler != null
                            ? adInfo.getExtras() != null ? adInfo.getExtras().getString("adapter_class") : ""
                            : AdRevenueExtractor.extractor.extractAdapterClass(ad);

                    // When the extras lookup yields null under a bidding handler, the adapter
                    // class falls back to the extractor.
                    if (adapterClass == null && biddingHandler != null) {
                        adapterClass = AdRevenueExtractor.extractor.extractAdapterClass(ad);
                    }

                    // Reports with the MaxAd rather than the view, unlike the Google banner
                    // wrappers.
                    notifyAdInfo(ad, adInfo, adapterClass);

                    // Only when isLoadAllowed returns false are the adapter class stored and the
                    // wrapper listener told onAdLoaded. This wrapper has no paid-event helper to
                    // activate.
                    if (!isLoadAllowed(response, AdFormat.BANNER)) {
                        setLoadedAdapterClass(response.getResult());
                        if (getListener() != null) {
                            getListener().onAdLoaded(response.getAdData());
                        }
                    }
                }), (step) -> UiThreads.runOnMain( () -> {
                    if (adListener != null) {
                        adListener.onAdLoaded(ad);
                        onLoadFinished();
                    }
                }));
            } else {
                if (adListener != null) {
                    adListener.onAdLoaded(ad);
                }

                // Files a report only for a verification failure. The unit id comes from the
                // MaxAd, so it is present even when the view is gone.
                if (notVerifyReason != null && lifecycle != null) {
                    lifecycle.report(new AdReport(
                            AdFormat.BANNER,
                            ad.getAdUnitId(),
                            adRef != null ? adRef.get() : null,
                            AdSdk.NONE,
                            null,
                            ahListener,
                            notVerifyReason));
                }
            }
        }
    };

    // installRevenueTracking sets this on both the MaxAdView and its inner implementation. Each
    // paid event is sent on the event hub as ON_REVENUE_EXTRACTED, then forwarded to the original
    // revenue listener if one was read.
    public final MaxAdRevenueListener internalRevenueListener = new MaxAdRevenueListener() {
        @Override
        public void onAdRevenuePaid(MaxAd ad) {
            if (eventHub != null) {
                eventHub.send(
                        AdEvent.ON_REVENUE_EXTRACTED,
                        AdRevenueExtractor.extractor.extractRevenueDetails(ad));
            }

            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
        }
    };

    public MaxBannerWrapper(AdLoaderParams params) {
        super(params);
        // A listener given in the params takes priority. captureAdListener searches the view only
        // when adListener is still null.
        if (params.getAdListener() instanceof MaxAdViewAdListener) {
            adListener = (MaxAdViewAdListener) params.getAdListener();
        }
        initListeners();
    }

    /**
     * Max ad listener.
     */
    public MaxAdViewAdListener adListener;
    // The original revenue listener, read by reflection in installRevenueTracking and restored by
    // releaseResources.
    public MaxAdRevenueListener revenueListener;
    // True once installRevenueTracking has put internalRevenueListener on the view.
    private boolean revenueListenerSwapped;

    @Override
    public void captureAdListener() {
        // Any exception from extraction is swallowed, and adListener then stays null.
        try {
            if (adListener == null) {
                Object adUnitListener = AdRevenueExtractor.extractor.extractListener(adRef.get());
                if (adUnitListener instanceof MaxAdViewAdListener) {
                    adListener = (MaxAdViewAdListener) adUnitListener;
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void attachListener() {
        // The internal listener is attached only when there is an app listener to forward to;
        // otherwise the view's listener is left as it was.
        if (adListener != null) {
            adRef.get().setListener(internalAdListener);
        }
    }

    // Swaps the revenue listener of the internal MaxAdViewImpl for our own, keeping the original to forward to.
    public final void installRevenueTracking() {
        // The flag is set before the lookup, so a failed search for the inner implementation is
        // not retried on later loads.
        if (revenueHookAttached.get()) {
            return;
        }
        if (adRef == null || adRef.get() == null) {
            return;
        }
        revenueHookAttached.set(true);

        // The class check comes before the direct MaxAdViewImpl reference, which resolves only
        // when that class is present.
        if (UiThreads.isClassAvailable("com.applovin.impl.mediation.ads.MaxAdViewImpl")) {
            MaxAdViewImpl adViewImpl = ReflectionUtils.findObject(MaxAdViewImpl.class, adRef.get(), 0);
            if (adViewImpl != null) {
                // The original listener is read before internalRevenueListener is set, so
                // revenueListener holds the app's listener and never the wrapper's own.
                revenueListener = FieldReader.getFieldValue(adViewImpl, "revenueListener", 1, MaxAdRevenueListener.class);
                adRef.get().setRevenueListener(internalRevenueListener);
                adViewImpl.setRevenueListener(internalRevenueListener);
                revenueListenerSwapped = true;
            }
        }
    }

    public AdInfo createAdInfo(MaxAdView view, String s, Object o) {
        // Also stores the view's unit id in the adUnitId field. The remaining parameters are
        // ignored.
        String unitId = adUnitId = view.getAdUnitId();
        return new AdInfo(AdSdk.MAX, view, AdFormat.BANNER, unitId);
    }

    @Override
    public void onCleanup() {}

    @Override
    public void releaseResources() {
        // Restores both the app's ad listener and the original revenue listener. The ad listener
        // becomes null on the view if it was never captured; the revenue listener is restored
        // only when it was replaced.
        if (adRef != null && adRef.get() != null) {
            adRef.get().setListener(adListener);
            if (revenueListenerSwapped) {
                adRef.get().setRevenueListener(revenueListener);
            }
        }

        super.releaseResources();
    }

    @Override
    public Object getListenerOverride() {
        return internalAdListener;
    }
}
