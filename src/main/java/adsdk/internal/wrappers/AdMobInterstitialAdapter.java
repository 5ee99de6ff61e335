/*
 * Sits between the AdMob interstitial SDK and the verification layer. loadCallback is the SDK's
 * load listener; a loaded ad is stored in the wrapper held by adRef, analysed on a background
 * task, then delivered to the publisher's InterstitialAdLoadCallback on the UI thread. After
 * delivery the publisher's FullScreenContentCallback is read from the ad and replaced by
 * fullScreenListener, which reports events to the ad data and lifecycle before forwarding them.
 * Dismissal waits on eventHub before the publisher is told and the ad detached, and release
 * restores the publisher's callback and drops every reference.
 */
package adsdk.internal.wrappers;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.appharbr.sdk.engine.mediators.admob.interstitial.AHAdMobInterstitialAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Facade between AdMob Interstitial Ads and AppHarbr Ads
 */
public class AdMobInterstitialAdapter extends AdAdapterBase<AHAdMobInterstitialAd> {
    /**
     * Nulled by release, after which onInterstitialLoaded delivers nothing but still finishes the
     * lifecycle.
     */
    public InterstitialAdLoadCallback listener;

    // Guards against dispatching the dismissal more than once
    public final
    AtomicBoolean dismissed = new AtomicBoolean(false);
    /**
     * The publisher's callback captured from the ad after load; forwards go here, and release puts
     * it back on the ad.
     */
    public FullScreenContentCallback fullScreenCallback;

    public FullScreenContentCallback fullScreenListener = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();

            if (getAdData() != null) {
                getAdData().onAdClicked();
            }

            if (fullScreenCallback != null) {
                fullScreenCallback.onAdClicked();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // Reset on each load and in release, so each loaded ad dispatches its dismissal once
            // even when onAdBlockedOnDisplay also calls this method.
            if (dismissed.get()) {
                return;
            }

            dismissed.set(true);

            super.onAdDismissedFullScreenContent();

            if (getAdData() != null) {
                getAdData().onAdClosed();
            }

            if (eventHub != null) {
                // Publisher notification and detaching are handed to eventHub.runOnEvents with
                // these four events, so they depend on the verification layer; with a null
                // eventHub neither happens.
                eventHub.runOnEvents(new AdEvent[]{AdEvent.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION,
                        AdEvent.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD, AdEvent.ON_AD_BLOCKED,
                        AdEvent.ON_AD_CLOSED}, (Function0<Unit>)() -> {

                            // The publisher's dismissal and dismissAd are posted to the UI thread,
                            // while the ad's callback and the wrapper's ad are cleared directly in
                            // this block.
                            UiThreads.post(() -> {
                                if (fullScreenCallback != null) {
                                    fullScreenCallback.onAdDismissedFullScreenContent();

                                    dismissAd();
                                }
                            });

                            if (adRef.get() != null) {
                                InterstitialAd interstitialAd = adRef.get().getAdMobInterstitialAd();

                                if (interstitialAd != null) {
                                    // With the callback cleared, no further SDK events for this ad
                                    // reach fullScreenListener.
                                    interstitialAd.setFullScreenContentCallback(null);
                                }
                            }

                            if (adRef.get() != null) {
                                adRef.get().setInterstitialAd(null);
                            }

                            return Unit.INSTANCE;
                        });
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // A failed show forwards to the publisher first, then detaches the ad the same way
            // dismissal does but without waiting on eventHub, and ends with notifyShowFailed.
            super.onAdFailedToShowFullScreenContent(adError);

            if (fullScreenCallback != null) {
                fullScreenCallback.onAdFailedToShowFullScreenContent(adError);
            }

            if (adRef.get() != null) {
                InterstitialAd interstitialAd = adRef.get().getAdMobInterstitialAd();

                if (interstitialAd != null) {
                    interstitialAd.setFullScreenContentCallback(null);
                }
            }

            if (adRef.get() != null) {
                adRef.get().setInterstitialAd(null);
            }

            notifyShowFailed();
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();

            if (fullScreenCallback != null) {
                fullScreenCallback.onAdImpression();
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();

            // The lifecycle hears of the show before the ad data, and onAdShown needs both
            // getAdData() and adResponse to be non-null.
            lifecycle.notifyShown();

            if (getAdData() != null && adResponse != null) {
                getAdData().onAdShown(adResponse.getAdObject());
            }

            if (fullScreenCallback != null) {
                fullScreenCallback.onAdShowedFullScreenContent();

                // Runs only when a publisher callback was captured after load.
                showAdSafely();
            }
        }
    };

    /**
     * Handle to the paid-event task made after each load; cancelTask cancels it and clears the
     * field.
     */
    public CancellableTask pendingTask = null;

    public AdMobInterstitialAdapter(AdLoaderParams loaderParams) {
        super(loaderParams);

        this.listener = (InterstitialAdLoadCallback)loaderParams.getPublisherListener();

        initListeners();
    }

    @Override
    public void attachCallback() {
        // The callback is swapped in only when an ad is stored and handleAd produced ad data;
        // otherwise the publisher's callback stays on the ad and these events bypass the adapter.
        if (adRef.get() != null && adRef.get().getAdMobInterstitialAd() != null &&
                getAdData() != null) {

            adRef.get().getAdMobInterstitialAd().setFullScreenContentCallback(fullScreenListener);
        }
    }

    @Override
    public void onCreate() {
        // Blocking during display runs onAdBlockedOnDisplay, which goes through the normal
        // dismissal path.
        eventBindings.add(new EventBinding(AdEvent.ON_AD_BLOCKING_ON_DISPLAY, this::onAdBlockedOnDisplay));
    }

    //region AdAdapterBase implementation

    public AdInfo createAdInfo(AHAdMobInterstitialAd adMobInterstitialAd, String responseId,
                                  Object assetResponse) {
        InterstitialAd interstitialAd = adMobInterstitialAd.getAdMobInterstitialAd();

        if (interstitialAd != null) {
            // Without a stored ad, adUnitId keeps its previous value, so the AdInfo then holds a
            // null ad with the last known unit id.
            adUnitId = interstitialAd.getAdUnitId();
        }

        return new AdInfo(AdSdk.ADMOB, interstitialAd, AdFormat.INTERSTITIAL, adUnitId);
    }

    //endregion

    @Override
    public Object getListenerObject() {
        return loadCallback;
    }

    public InterstitialAdLoadCallback loadCallback = new InterstitialAdLoadCallback() {

        @Override
        public void onAdLoaded(final InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);

            prepareAd();

            refreshState();

            // Cleared for every new ad so its dismissal can be dispatched once.
            dismissed.set(false);

            // A non-null reason means the ad is not verified: it goes straight to the publisher
            // and, where a lifecycle exists, a report carrying the reason is filed.
            DirectMediationAdNotVerifyReason reason = AdVerifierHolder.instance.getVerifyReason();

            if (adRef != null && adRef.get() != null && reason == null) {
                if (AdMobInterstitialAdapter.this.lifecycle != null) {
                    AdMobInterstitialAdapter.this.lifecycle.setLoadState(true);
                }

                if (interstitialAd.getResponseInfo() != null) {
                    // The response id is taken from the SDK's response info when one is present.
                    responseId = interstitialAd.getResponseInfo().getResponseId();
                }

                adRef.get().setInterstitialAd(interstitialAd);

                // Tracking and handleAd run on a background task; the completion lambda then posts
                // publisher delivery to the UI thread, so the publisher hears of the load only
                // after analysis.
                TaskRunner.getInstance().execute(new BackgroundTask(() -> {
                    if (adRef != null && adRef.get() != null) {
                        String mediation;

                        if (interstitialAd != null && interstitialAd.getResponseInfo() != null) {
                            mediation = interstitialAd.getResponseInfo().getMediationAdapterClassName();
                        } else {
                            mediation = AdSdk.ADMOB.getName();
                        }

                        final AdInfo adInfo = createAdInfo(adRef.get(), null, null);

                        AdInfoRecorder.fillResponseInfo(interstitialAd.getResponseInfo(), adInfo);
                        AdInfoRecorder.fillAdInfo(interstitialAd, adInfo, mediation);

                        AdMobInterstitialAdapter.this.trackInfo(adRef.get().getAdMobInterstitialAd(),
                                adInfo, mediation);

                        // Ad data is created from adResponse and told of the load only when
                        // canShow returns false for it.
                        if (!canShow(adResponse, AdFormat.INTERSTITIAL)) {
                            handleAd(adResponse.toAdData());

                            if (getAdData() != null) {
                                getAdData().onAdLoaded(adResponse.getAdObject());
                            }
                        }
                    }
                }), (unused) -> {
                    UiThreads.post(() -> {
                        onInterstitialLoaded(interstitialAd);

                        // Wraps the ad's paid event listener so paid events can be observed
                        cancelTask();
                        pendingTask = new CancellableTask(
                                (Function0<OnPaidEventListener>) () -> interstitialAd.getOnPaidEventListener(),
                                (Function1<OnPaidEventListener, Unit>) paidEventListener -> {
                                    // The task receives a getter and a setter for the ad's paid
                                    // listener, so it can read the current listener and install
                                    // another in its place.
                                    interstitialAd.setOnPaidEventListener(paidEventListener);
                                    return Unit.INSTANCE;
                                }, coroutineScope, eventHub, null);

                        // Must be read before attachCallback replaces it; reversing these lines
                        // would capture fullScreenListener itself and make every forward call back
                        // into the adapter.
                        fullScreenCallback = interstitialAd.getFullScreenContentCallback();

                        attachCallback();
                    });
                });

            } else {
                // Without a wrapper or with a reason, the ad reaches the publisher untouched and
                // is never stored or tracked.
                onInterstitialLoaded(interstitialAd);

                if (reason != null && AdMobInterstitialAdapter.this.lifecycle != null) {
                    lifecycle.report(new AdReport(AdFormat.INTERSTITIAL, interstitialAd.getAdUnitId(),
                            adRef != null ? adRef.get() : null, AdSdk.NONE, null,
                            appHarbrListener, reason));
                }
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);

            if (listener != null) {
                listener.onAdFailedToLoad(loadAdError);
            }
        }
    };

    @Override
    public void release() {
        if (adRef.get() != null) {
            InterstitialAd nativeAd = adRef.get().getAdMobInterstitialAd();

            if (nativeAd != null && getAdData() != null) {
                // Restores the publisher's callback under the same ad-data condition
                // attachCallback used to replace it.
                nativeAd.setFullScreenContentCallback(fullScreenCallback);
            }

            adRef.get().releaseResources();
        }

        // Nulled only after the restore above, which reads fullScreenCallback.
        fullScreenCallback = null;
        loadCallback = null;
        fullScreenListener = null;
        listener = null;

        dismissed.set(false);
        // Cancels the paid-event task so it outlives no released adapter.
        cancelTask();

        super.release();
    }

    @Override
    public void onStart() {
    }

    public final void onInterstitialLoaded(InterstitialAd interstitialAd) {
        try {

            // A local copy so the null check and the call see the same listener even if release
            // clears the field meanwhile.
            final InterstitialAdLoadCallback listener = this.listener;

            if (listener != null) {
                listener.onAdLoaded(interstitialAd);
                onLoadDelivered();
            }

        } finally {
            // The finally block runs onLoadFinished even when the publisher's onAdLoaded throws;
            // onLoadDelivered runs only after a listener received the ad.
            final AdLifecycle callback = lifecycle;

            if (callback != null) {
                callback.onLoadFinished();
            }
        }
    }

    public final Unit onAdBlockedOnDisplay(boolean blocked) {
        try {
            // The blocked flag is not read; any block during display runs the dismissal handler,
            // and the dismissed flag then stops a later SDK dismissal from repeating it.
            // Exceptions thrown by this call are logged instead of propagated.
            UiThreads.run(() -> fullScreenListener.onAdDismissedFullScreenContent());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        return Unit.INSTANCE;
    }

    public final void cancelTask() {
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
    }
}
