/*
 * Wraps a Google Mobile Ads AdView banner so its events pass through an internal AdListener before
 * they reach the listener the app had set. captureAdListener saves the app's listener and
 * attachListener puts internalListener in its place. Each callback then notifies the wrapper
 * listener from getListener() and forwards to the saved app listener. On a load, handleLoadResult
 * checks the verifier, builds an AdInfo, and records and reports it on a background task. The
 * app's onAdLoaded then runs on the main thread, and releaseResources cancels the paid-event
 * helper and restores the app's listener.
 */
package adsdk.internal.wrappers;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import kotlin.Unit;

@SuppressWarnings({"ConstantConditions", "unused"})
public class AdMobBannerWrapper extends AdAdapterBase<AdView> {
    // The listener the app had on the AdView, saved by captureAdListener. Every internal callback
    // forwards to it when it is non-null, and releaseResources puts it back on the view.
    public AdListener adListener = null;
    // Created once, on the first verified load. releaseResources cancels and clears it, so a later
    // load builds a new one.
    public CancellableTask paidEventHelper = null;

    public AdMobBannerWrapper(final AdLoaderParams params) {
        super(params);
        initListeners();
    }

    @Override
    public Object getListenerOverride() {
        return null;
    }

    // Installed on the AdView by attachListener. Each event goes first to the wrapper listener
    // from getListener(), then to the saved app listener, with both null-checked.
    public final AdListener internalListener = new AdListener() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (getListener() != null) {
                getListener().onAdClicked();
            }
            if (adListener != null) {
                adListener.onAdClicked();
            }
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();

            // Close handling is posted to the main thread. There, onStop reaches the wrapper
            // listener and notifyAdLoaded runs. The app listener and notifyAdClosed follow only
            // when an app listener was saved.
            UiThreads.runOnMain( () -> {
                if (getListener() != null) {
                    getListener().onStop();
                }

                notifyAdLoaded();

                if (adListener != null) {
                    adListener.onAdClosed();
                    notifyAdClosed();
                }
            });
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            super.onAdFailedToLoad(error);
            if (adListener != null) {
                adListener.onAdFailedToLoad(error);
            }
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            if (adListener != null) {
                adListener.onAdImpression();
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            notifyAdLoaded();
            // Passes null because handleLoadResult reads the loaded view from adRef, not from its
            // argument.
            handleLoadResult(null);
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            if (getListener() != null) {
                // Reports the display with a null ad object, whereas the Ad Manager wrapper passes
                // the view.
                getListener().onAdDisplayed(null);
            }

            if (adListener != null) {
                adListener.onAdOpened();
                notifyAdOpened();
            }
        }
    };

    @Override
    public void captureAdListener() {
        // Reads adRef with no null check, unlike attachListener. It has to run before
        // attachListener, or getAdListener would return internalListener instead of the app's
        // listener.
        this.adListener = this.adRef.get().getAdListener();
    }

    @Override
    public void attachListener() {
        if (this.adRef != null && this.adRef.get() != null) {
            this.adRef.get().setAdListener(this.internalListener);
        }
    }

    // Returns early if a helper exists, so repeated loads share one helper. The setter lambda
    // returns Unit.INSTANCE because the helper takes it as a Kotlin function returning Unit.
    public final void initPaidEventHelper() {
        if (paidEventHelper != null) {
            return;
        }

        paidEventHelper = new CancellableTask(
                () -> adRef.get().getOnPaidEventListener(),
                (logic) -> {
                    adRef.get().setOnPaidEventListener(logic);
                    return Unit.INSTANCE;
                },
                scope,
                eventHub,
                new PaidEventTask(scope, eventHub)
        );
    }

    public AdInfo createAdInfo(AdView view, String s, Object o) {
        // Also stores the view's ad unit id in the adUnitId field. The String and Object
        // parameters are ignored.
        String unitId = this.adUnitId = view.getAdUnitId();
        return new AdInfo(AdSdk.ADMOB, view, AdFormat.BANNER, unitId);
    }

    @Override
    public void onCleanup() {}

    @Override
    public void releaseResources() {
        if (this.paidEventHelper != null) {
            this.paidEventHelper.cancel();
            this.paidEventHelper = null;
        }

        if (this.adRef != null && this.adRef.get() != null) {
            // Puts the app's listener back in place of internalListener. If nothing was captured,
            // this sets null.
            this.adRef.get().setAdListener(this.adListener);
        }

        super.releaseResources();
    }

    @Override
    public void handleLoadResult(final Object ad) {
        // Clears state left from the previous load before the new result is handled.
        if (this.lifecycle != null) {
            this.lifecycle.reset();
        }
        this.resetLoadState();

        // A non-null reason means verification failed, which sends control to the else branch.
        DirectMediationAdNotVerifyReason notVerifyReason = AdVerifierHolder.verifier.getNotVerifyReason();

        if (this.adRef != null && this.adRef.get() != null && notVerifyReason == null) {
            initPaidEventHelper();
            // Uses the mediation adapter class name as the network id when response info exists.
            // With no response info, it falls back to AdSdk.ADMOB.getName().
            String id = this.adRef.get().getResponseInfo() != null ? this.adRef.get().getResponseInfo().getMediationAdapterClassName() : AdSdk.ADMOB.getName();
            if (this.adRef.get().getResponseInfo() != null) {
                this.responseId = this.adRef.get().getResponseInfo().getResponseId();
            }

            final AdInfo adInfo = createAdInfo(this.adRef.get(), null, null);
            if (this.adRef.get().getAdSize() != null) {
                adInfo.setAdSize(new AdSizeInfo(
                        AdFormat.BANNER,
                        this.adRef.get().getAdSize().getWidth(),
                        this.adRef.get().getAdSize().getHeight()));
            }

            String finalId = id;
            // Recording and reporting run on the TaskRunner. The second lambda posts the app's
            // onAdLoaded and onLoadFinished to the main thread.
            TaskRunner.getInstance().execute(new AsyncTask(() -> {
                // adRef is checked again because the view may be gone by the time the task runs.
                if (adRef != null && adRef.get() != null) {
                    AdInfoRecorder.recordResponseInfo(this.adRef.get().getResponseInfo(), adInfo);
                    AdInfoRecorder.recordAdView(this.adRef.get(), adInfo, finalId);
                    notifyAdInfo(this.adRef.get(), adInfo, finalId);
                    // Only when isLoadAllowed returns false is the adapter class stored and the
                    // wrapper listener told onAdLoaded with the response's ad data. Paid-event
                    // tracking is switched on only if that listener exists.
                    if (!isLoadAllowed(response, AdFormat.BANNER)) {
                        setLoadedAdapterClass(response.getResult());
                        if (getListener() != null) {
                            getListener().onAdLoaded(response.getAdData());
                            if (this.paidEventHelper != null) {
                                this.paidEventHelper.setActive(true);
                            }
                        }
                    }
                }
            }), (step) -> UiThreads.runOnMain( () -> {
                if (this.adListener != null) {
                    this.adListener.onAdLoaded();
                    onLoadFinished();
                }
            }));
        } else {
            // When there is no view or verification failed, the app still gets onAdLoaded
            // directly, with nothing recorded.
            if (this.adListener != null) {
                this.adListener.onAdLoaded();
            }

            // A report is filed only for a failed verification. It uses AdSdk.NONE, and an empty
            // unit id when no view is available.
            if (notVerifyReason != null && this.lifecycle != null) {
                this.lifecycle.report(new AdReport(
                        AdFormat.BANNER,
                        this.adRef != null && this.adRef.get() != null ? this.adRef.get().getAdUnitId() : "",
                        this.adRef != null ? this.adRef.get() : null,
                        AdSdk.NONE,
                        null,
                        ahListener,
                        notVerifyReason));
            }
        }
    }
}
