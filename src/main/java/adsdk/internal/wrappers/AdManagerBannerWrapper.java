/*
 * Wraps an Ad Manager AdManagerAdView banner by swapping its AdListener for an internal one that
 * notifies the wrapper listener and then forwards to the app's saved listener. The order of calls
 * matches the AdMob banner wrapper: captureAdListener first, then attachListener, with
 * releaseResources restoring the app's listener. Unlike that wrapper, the open event is handled on
 * the main thread and passes the view itself. A failure to build the ad size is logged rather than
 * thrown, and responseId is read inside the background task. On each verified load, AdInfo is
 * recorded and reported off the main thread before the app hears onAdLoaded on the main thread.
 */
package adsdk.internal.wrappers;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import kotlin.Unit;

@SuppressWarnings({"ConstantConditions", "unused"})
public class AdManagerBannerWrapper extends AdAdapterBase<AdManagerAdView> {
    // The app's own listener from captureAdListener. It receives every forwarded callback and is
    // restored on release.
    public AdListener adListener = null;
    // Built on the first verified load and cancelled and cleared in releaseResources, so each new
    // lifecycle starts without one.
    public CancellableTask paidEventHelper = null;

    public AdManagerBannerWrapper(final AdLoaderParams params) {
        super(params);
        initListeners();
    }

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
            // On the main thread, notifyAdLoaded runs before onStop here, the reverse of the AdMob
            // wrapper's order. notifyAdClosed runs only when an app listener exists.
            UiThreads.runOnMain( () -> {
                notifyAdLoaded();

                if (getListener() != null) {
                    getListener().onStop();
                }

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
            // The argument is ignored; handleLoadResult works from adRef.
            handleLoadResult(null);
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();

            // Posted to the main thread, and the wrapper listener receives the view from adRef
            // rather than null.
            UiThreads.runOnMain( () -> {
                if (getListener() != null) {
                    getListener().onAdDisplayed(adRef.get());
                }

                if (adListener != null) {
                    adListener.onAdOpened();
                    notifyAdOpened();
                }
            });

        }
    };

    @Override
    public void captureAdListener() {
        // Must be called before attachListener, or this would capture internalListener itself. It
        // reads adRef without a null check.
        this.adListener = this.adRef.get().getAdListener();
    }

    @Override
    public void attachListener() {
        if (this.adRef != null && this.adRef.get() != null) {
            this.adRef.get().setAdListener(this.internalListener);
        }
    }

    // Returns early if a helper exists, so several loads keep one helper bound to the view's
    // OnPaidEventListener getter and setter.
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

    @Override
    public Object getListenerOverride() {
        // Returns internalListener, whereas the AdMob wrapper returns null here.
        return this.internalListener;
    }

    public AdInfo createAdInfo(AdManagerAdView view, String s, Object o) {
        // Also writes the view's unit id into the adUnitId field. The extra parameters are unused.
        String unitId = this.adUnitId = view.getAdUnitId();
        return new AdInfo(AdSdk.GAM, view, AdFormat.BANNER, unitId);
    }

    @Override
    public void onCleanup() {}

    @Override
    public void releaseResources() {
        // Cancels and drops the helper so that initPaidEventHelper creates a fresh one on the next
        // verified load.
        if (this.paidEventHelper != null) {
            this.paidEventHelper.cancel();
            this.paidEventHelper = null;
        }

        if (this.adRef != null && this.adRef.get() != null) {
            // Restores the captured app listener, or null if none was captured.
            this.adRef.get().setAdListener(this.adListener);
        }

        super.releaseResources();
    }

    @Override
    public void handleLoadResult(final Object ignored) {
        // Resets lifecycle and load state before handling the new result.
        if (this.lifecycle != null) {
            this.lifecycle.reset();
        }
        this.resetLoadState();

        // When the verifier returns a reason, the ad is not recorded and the else branch reports
        // it.
        DirectMediationAdNotVerifyReason notVerifyReason = AdVerifierHolder.verifier.getNotVerifyReason();

        if (this.adRef != null && this.adRef.get() != null && notVerifyReason == null) {
            initPaidEventHelper();

            // The network id is the mediation adapter class name. Without response info it falls
            // back to AdSdk.GAM.getName().
            String id = this.adRef.get().getResponseInfo() != null ? this.adRef.get().getResponseInfo().getMediationAdapterClassName() : AdSdk.GAM.getName();

            final AdInfo adInfo = createAdInfo(this.adRef.get(), null, null);
            AdSize adSize = this.adRef.get().getAdSize();
            if (adSize != null) {
                // Any throwable from reading the size or building AdSizeInfo is logged, and the
                // load goes on without a size.
                try {
                    adInfo.setAdSize(new AdSizeInfo(
                            AdFormat.BANNER,
                            adSize.getWidth(),
                            adSize.getHeight()));
                } catch (Throwable throwable) {
                    ErrorLogger.log(throwable);
                }
            }

            String finalId = id;
            // Runs recording and reporting on the TaskRunner. The second lambda then posts the
            // app's onAdLoaded to the main thread.
            TaskRunner.getInstance().execute(new AsyncTask(() -> {
                // The view is checked again because it may have gone by the time the task runs.
                if (adRef != null && adRef.get() != null) {
                    AdInfoRecorder.recordResponseInfo(this.adRef.get().getResponseInfo(), adInfo);
                    AdInfoRecorder.recordAdView(this.adRef.get(), adInfo, finalId);
                    notifyAdInfo(this.adRef.get(), adInfo, finalId);
                    // Only when isLoadAllowed returns false is the adapter class stored,
                    // responseId set, and the wrapper listener told onAdLoaded. responseId is null
                    // when the view has no response info.
                    if (!isLoadAllowed(response, AdFormat.BANNER)) {
                        setLoadedAdapterClass(response.getResult());
                        this.responseId = this.adRef.get().getResponseInfo() != null ? this.adRef.get().getResponseInfo().getResponseId() : null;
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
            // When there is no view or verification failed, the app is told onAdLoaded directly.
            if (this.adListener != null) {
                this.adListener.onAdLoaded();
            }

            // Reports only a verification failure, using AdSdk.NONE and an empty unit id when
            // there is no view.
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
