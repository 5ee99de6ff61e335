/*
 * Wraps a Google Ad Manager interstitial so that its load and full-screen events pass through this
 * adapter before they reach the caller's own callbacks. The caller's load callback is kept, and
 * loadCallbackListener is handed to the SDK in its place. When an ad loads, handleLoaded records
 * and verifies it on a background task, then forwards onAdLoaded on the UI thread and puts
 * fullScreenListener on the ad, keeping the ad's previous callback in fullScreenCallback.
 * Dismissal reaches the caller only after the event hub reports one of the closing events, and
 * release puts the original callback back.
 */
package adsdk.internal.wrappers;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.engine.AdBlockReason;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.appharbr.sdk.engine.mediators.gam.interstitial.AHGamInterstitialAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class GamInterstitialAdapter extends AdAdapterBase<AHGamInterstitialAd> {
    /**
     * The ad's own full-screen callback, read in attachFullScreenCallback before
     * fullScreenListener replaces it; every forwarded event goes here, and release restores it
     * onto the ad.
     */
    public FullScreenContentCallback fullScreenCallback;
    /**
     * Cast from AdLoaderParams in bindLoader, so a load callback of any other type makes the
     * constructor throw ClassCastException.
     */
    public AdManagerInterstitialAdLoadCallback loadCallback;
    public AdListener adListener;
    /**
     * Returned by getLoadCallbackListenerObject; flushDeferredLoad runs before handleLoaded on
     * success, while a failure goes straight to loadCallback with no verification step.
     */
    public AdManagerInterstitialAdLoadCallback loadCallbackListener = new AdManagerInterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            GamInterstitialAdapter.this.flushDeferredLoad();
            GamInterstitialAdapter.this.handleLoaded(interstitialAd);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            if (GamInterstitialAdapter.this.loadCallback != null) {
                GamInterstitialAdapter.this.loadCallback.onAdFailedToLoad(loadAdError);
            }
        }
    };
    public FullScreenContentCallback fullScreenListener = new FullScreenContentCallback() {
        @Override // com.google.android.gms.ads.FullScreenContentCallback
        public void onAdClicked() {
            super.onAdClicked();
            if (GamInterstitialAdapter.this.getListener() != null) {
                GamInterstitialAdapter.this.getListener().onAdClicked();
            }
            if (GamInterstitialAdapter.this.fullScreenCallback != null) {
                GamInterstitialAdapter.this.fullScreenCallback.onAdClicked();
            }
        }

        @Override // com.google.android.gms.ads.FullScreenContentCallback
        public void onAdDismissedFullScreenContent() {
            // With a not-verify reason present, dismissal is forwarded at once, without the
            // dismissed guard or the event-hub wait, and performDismiss runs only when a callback
            // exists.
            if (AdVerifierHolder.INSTANCE.getNotVerifyReason() != null) {
                if (GamInterstitialAdapter.this.fullScreenCallback != null) {
                    GamInterstitialAdapter.this.fullScreenCallback.onAdDismissedFullScreenContent();
                    GamInterstitialAdapter.this.performDismiss();
                    return;
                }
                return;
            }
            // This handler can be reached both from the ad itself and from onDismissed through the
            // block-on-display binding, so the flag lets only the first call through until
            // handleLoaded or release resets it.
            if (GamInterstitialAdapter.this.dismissed.get()) {
                return;
            }
            GamInterstitialAdapter.this.dismissed.set(true);
            super.onAdDismissedFullScreenContent();
            if (GamInterstitialAdapter.this.getListener() != null) {
                GamInterstitialAdapter.this.getListener().onAdClosed();
            }
            final AdEventHub adEventHub = GamInterstitialAdapter.this.eventHub;
            if (adEventHub != null) {
                // The caller's dismissal is held back until any of these four events fires; the
                // action then detaches this listener and drops the ad from the wrapper so the
                // shown ad cannot be shown again.
                adEventHub.subscribe(new AdEvent[]{AdEvent.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION, AdEvent.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD, AdEvent.ON_AD_BLOCKED, AdEvent.ON_AD_CLOSED}, () -> {
                    // Only the forwarded dismissal is posted to the UI thread; the detaching below
                    // runs on whichever thread the hub calls back on.
                    UiThreads.post(() -> {
                        if (GamInterstitialAdapter.this.fullScreenCallback != null) {
                            GamInterstitialAdapter.this.fullScreenCallback.onAdDismissedFullScreenContent();
                            GamInterstitialAdapter.this.performDismiss();
                        }
                    });
                    if (GamInterstitialAdapter.this.adRef.get() != null && GamInterstitialAdapter.this.adRef.get().getGamInterstitialAd() != null) {
                        GamInterstitialAdapter.this.adRef.get().getGamInterstitialAd().setFullScreenContentCallback(null);
                    }
                    if (GamInterstitialAdapter.this.adRef.get() != null) {
                        GamInterstitialAdapter.this.adRef.get().setInterstitialAd(null);
                    }
                    return Unit.INSTANCE;
                });
            }
        }

        @Override // com.google.android.gms.ads.FullScreenContentCallback
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            if (GamInterstitialAdapter.this.fullScreenCallback != null) {
                GamInterstitialAdapter.this.fullScreenCallback.onAdFailedToShowFullScreenContent(adError);
            }
            // A failed show detaches the listener and clears the ad from the wrapper before the
            // session ends.
            if (GamInterstitialAdapter.this.adRef.get() != null && GamInterstitialAdapter.this.adRef.get().getGamInterstitialAd() != null) {
                GamInterstitialAdapter.this.adRef.get().getGamInterstitialAd().setFullScreenContentCallback(null);
            }
            if (GamInterstitialAdapter.this.adRef.get() != null) {
                GamInterstitialAdapter.this.adRef.get().setInterstitialAd(null);
            }
            GamInterstitialAdapter.this.endSession();
        }

        @Override // com.google.android.gms.ads.FullScreenContentCallback
        public void onAdImpression() {
            super.onAdImpression();
            if (GamInterstitialAdapter.this.fullScreenCallback != null) {
                GamInterstitialAdapter.this.fullScreenCallback.onAdImpression();
            }
        }

        @Override // com.google.android.gms.ads.FullScreenContentCallback
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            // The lifecycle is marked shown before any listener hears of the display.
            GamInterstitialAdapter.this.lifecycle.markShown();
            if (GamInterstitialAdapter.this.getListener() != null) {
                GamInterstitialAdapter.this.getListener().onAdDisplayed(GamInterstitialAdapter.this.response.getAdData());
            }
            if (GamInterstitialAdapter.this.fullScreenCallback != null) {
                GamInterstitialAdapter.this.fullScreenCallback.onAdShowedFullScreenContent();
                // notifyShown is reached only when the ad had its own callback to forward to.
                GamInterstitialAdapter.this.notifyShown();
            }
        }
    };
    /**
     * Set on the first handled dismissal of an ad; reset in handleLoaded and release.
     */
    public final AtomicBoolean dismissed = new AtomicBoolean(false);
    /**
     * Holds the paid-event hook for the current ad; releasePaidEventHelper cancels it and sets it
     * back to null.
     */
    public CancellableTask paidEventHelper = null;

    /**
     * adUnitId is refreshed from the wrapped ad when one is present; otherwise the value already
     * held is used.
     */
    public AdInfo createAdInfo(AHGamInterstitialAd adWrapper, String responseId, Object bidPayload) {
        InterstitialAd ad = adWrapper.getGamInterstitialAd();
        if (ad != null) {
            this.adUnitId = ad.getAdUnitId();
        }
        return new AdInfo(AdSdk.GAM, ad, AdFormat.INTERSTITIAL, this.adUnitId);
    }

    @Override // adsdk.internal.wrappers.AdAdapterBase
    public void registerBlockOnDisplay() {
        // When a block-on-display event fires, onDismissed runs, which drives the same path as a
        // dismissal from the ad.
        this.bindings.add(new EventBinding(AdEvent.ON_AD_BLOCKING_ON_DISPLAY, this::onDismissed));
    }

    @Override // adsdk.internal.wrappers.AdAdapterBase
    public Object getLoadCallbackListenerObject() {
        return this.loadCallbackListener;
    }

    /**
     * Called by both constructors after super, so loadCallback is set before any load can
     * complete.
     */
    public final void bindLoader(AdLoaderParams adLoaderParams) {
        this.loadCallback = (AdManagerInterstitialAdLoadCallback) adLoaderParams.getLoadCallback();
        initLoadCallback();
    }

    public GamInterstitialAdapter(AdLoaderParams adLoaderParams) {
        super(adLoaderParams);
        bindLoader(adLoaderParams);
    }

    public GamInterstitialAdapter(AdLoaderParams adLoaderParams, AdListener adListener) {
        super(adLoaderParams);
        this.adListener = adListener;
        bindLoader(adLoaderParams);
    }

    /**
     * The getter and setter let CancellableTask read and replace the ad's paid-event listener
     * without holding the ad type itself; a null ad throws NullPointerException here.
     */
    public final void attachPaidEvent(AdManagerInterstitialAd interstitial) {
        Objects.requireNonNull(interstitial);
        Function0<OnPaidEventListener> listenerGetter = () -> interstitial.getOnPaidEventListener();
        Function1<OnPaidEventListener, Unit> listenerSetter = onPaidEventListener -> {
            interstitial.setOnPaidEventListener(onPaidEventListener);
            return Unit.INSTANCE;
        };
        releasePaidEventHelper();
        this.paidEventHelper = new CancellableTask(listenerGetter, listenerSetter, this.scope, this.eventHub, null);
    }

    public final void attachFullScreenCallback(AdManagerInterstitialAd interstitial) {
        // Without a listener the ad keeps its own callback and no full-screen events pass through
        // this adapter.
        if (interstitial != null && getListener() != null) {
            this.fullScreenCallback = interstitial.getFullScreenContentCallback();
            attachFullScreenCallbackToAd();
        }
    }

    @Override // adsdk.internal.wrappers.AdAdapterBase
    public void attachFullScreenCallbackToAd() {
        // Works on the ad held in adRef rather than on an argument, so it has effect only after
        // the background step in handleLoaded has stored the ad there.
        if (this.adRef.get() != null && this.adRef.get().getGamInterstitialAd() != null) {
            this.adRef.get().getGamInterstitialAd().setFullScreenContentCallback(this.fullScreenListener);
        }
    }

    public final void releasePaidEventHelper() {
        CancellableTask cancellableTask = this.paidEventHelper;
        if (cancellableTask != null) {
            cancellableTask.cancel();
            this.paidEventHelper = null;
        }
    }

    @Override // adsdk.internal.wrappers.AdAdapterBase
    public void onCleared() {
    }

    @Override // adsdk.internal.wrappers.AdAdapterBase
    public void handleLoaded(Object loadedAd) {
        // Cleared so that the new ad's dismissal is not swallowed by a flag left from the previous
        // ad.
        this.dismissed.set(false);
        this.lifecycle.beginLoad();
        unbindPrevious();
        final AdManagerInterstitialAd ad = (AdManagerInterstitialAd) loadedAd;
        final DirectMediationAdNotVerifyReason notVerifyReason = AdVerifierHolder.INSTANCE.getNotVerifyReason();
        // With no wrapper, or when verification is turned off by a reason, the load goes straight
        // to the caller on the UI thread; no recording, verification or callback swap takes place,
        // and a report is made only when a reason exists.
        if (this.adRef == null || this.adRef.get() == null || notVerifyReason != null) {
            UiThreads.post(() -> {
                if (this.loadCallback != null) {
                    this.loadCallback.onAdLoaded(ad);
                    if (notVerifyReason != null && this.lifecycle != null) {
                        this.lifecycle.report(new AdReport(AdFormat.INTERSTITIAL, ad != null ? ad.getAdUnitId() : "", this.adRef != null ? this.adRef.get() : null, AdSdk.NONE, null, this.bidInfo, notVerifyReason));
                    }
                }
            });
            return;
        }
        if (this.lifecycle != null) {
            // Marks the load pending while the background task below records and verifies the ad.
            this.lifecycle.setPending(true);
        }
        TaskRunner.getInstance().execute(new BackgroundTask(() -> {
            if (this.adRef != null && this.adRef.get() != null) {
                this.adRef.get().setInterstitialAd(ad);
                String mediationAdapterClassName;
                if (ad.getResponseInfo() != null) {
                    mediationAdapterClassName = ad.getResponseInfo().getMediationAdapterClassName();
                } else {
                    // With no response info, the mediation name falls back to the GAM name.
                    mediationAdapterClassName = AdSdk.GAM.getName();
                }
                AdInfo adInfo = createAdInfo(this.adRef.get(), null, null);
                AdInfoRecorder.recordResponseInfo(ad.getResponseInfo(), adInfo);
                AdInfoRecorder.recordAd(ad, adInfo, mediationAdapterClassName);
                verifyLoadedAd(this.adRef.get().getGamInterstitialAd(), adInfo, mediationAdapterClassName);
                // When the ad is blocked, the listener is not told of the load and no result is
                // applied, but the completion step below still forwards onAdLoaded to the caller.
                if (!isAdBlocked(this.response, AdFormat.INTERSTITIAL)) {
                    applyResult(this.response.getResult());
                    this.responseId = ad.getResponseInfo() != null ? ad.getResponseInfo().getResponseId() : null;
                    if (getListener() != null) {
                        getListener().onAdLoaded(this.response.getAdData());
                    }
                }
            }
        }), result -> UiThreads.post(() -> {
            // The finally ensures endLoad runs even if the caller's onAdLoaded throws.
            try {
                if (this.loadCallback != null) {
                    this.loadCallback.onAdLoaded(ad);
                    completeLoad();
                }
            } finally {
                if (this.lifecycle != null) {
                    this.lifecycle.endLoad();
                }
            }
            // Both hooks are attached after the caller's onAdLoaded, so a full-screen callback the
            // caller sets there is the one captured into fullScreenCallback and wrapped.
            attachPaidEvent(ad);
            attachFullScreenCallback(ad);
        }));
    }

    @Override // adsdk.internal.wrappers.AdAdapterBase
    public void release() {
        // Puts the caller's callback back on the ad before the adapter's references are cleared,
        // so later events reach the caller directly.
        if (this.adRef.get() != null && this.adRef.get().getGamInterstitialAd() != null && getListener() != null) {
            this.adRef.get().getGamInterstitialAd().setFullScreenContentCallback(this.fullScreenCallback);
        }
        this.fullScreenCallback = null;
        this.loadCallbackListener = null;
        this.fullScreenListener = null;
        this.dismissed.set(false);
        // Own listeners are cleared before super.release, while the load callback, adListener and
        // paid-event hook are dropped only after it.
        super.release();
        this.loadCallback = null;
        this.adListener = null;
        releasePaidEventHelper();
    }

    /**
     * Runs the dismissal handler on the UI thread; any exception is logged and Unit is returned
     * regardless, so the binding that called it never sees a failure.
     */
    public final Unit onDismissed(boolean dispatcherFailure) {
        try {
            UiThreads.run(() -> this.fullScreenListener.onAdDismissedFullScreenContent());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return Unit.INSTANCE;
    }

    @Override // adsdk.internal.wrappers.AdAdapterBase
    public Unit onBlocked(AdBlockReason[] list) {
        // The base class handles the block first, then the block reasons are passed on to
        // adListener when one was given to the constructor.
        super.onBlocked(list);
        AdListener adListener = this.adListener;
        if (adListener != null) {
            adListener.onBlocked(list);
        }
        return Unit.INSTANCE;
    }
}
