/*
 * Wraps a Google Mobile Ads rewarded ad so the SDK sees its load, show, click and dismiss events
 * before the app's own callbacks do. The loader is handed loadCallbackListener through
 * getAdObject, and the app's callback is read from the loader params. On success, onLoadSuccess
 * stores the ad and records its info in a background task. It then forwards the load to the app on
 * the main thread, saves the ad's full-screen callback and installs fullScreenListener in its
 * place. release puts the app's callback back and drops every reference.
 */
package adsdk.internal.wrappers;

import android.text.TextUtils;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.engine.AdBlockReason;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.appharbr.sdk.engine.mediators.gam.rewarded.AHGamRewardedAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class GamRewardedAdapter extends AdAdapterBase<AHGamRewardedAd> {
    /**
     * The app's load callback, cast from the loader params in bindAdapter; load results and load
     * failures are forwarded to it.
     */
    public RewardedAdLoadCallback adLoadCallback;
    /**
     * Lets the close path below run once per load; onLoadSuccess and release set it back to false,
     * so a synthetic dismiss after a real close does nothing.
     */
    public final AtomicBoolean isDismissed = new AtomicBoolean(false);
    /**
     * The full-screen callback the app had set on the ad, captured on the main thread after load
     * and before attachListener replaces it; release puts it back on the ad.
     */
    public FullScreenContentCallback fullScreenCallback;
    /**
     * Set by bindPaidEventListener; releasePaidEventHelper cancels it and clears the field.
     */
    public CancellableTask paidEventHelper = null;
    public GamAdapterRef gamAdapter;
    public MediationCallback mediationListener;

    public GamRewardedAdapter(AdLoaderParams loaderParams, MediationCallback mediationListener) {
        super(loaderParams);
        this.mediationListener = mediationListener;
        // Runs after super(loaderParams) and after the listener fields are initialised, so
        // initBinding sees loadCallbackListener and fullScreenListener already set.
        bindAdapter(loaderParams);
    }

    public GamRewardedAdapter(AdLoaderParams loaderParams) {
        super(loaderParams);
        bindAdapter(loaderParams);
    }

    public RewardedAdLoadCallback loadCallbackListener = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(RewardedAd ad) {
            super.onAdLoaded(ad);
            // The override below also nulls mediationListener, so after any successful load
            // onAdBlocked no longer reaches it.
            onDestroyReference();
            onLoadSuccess(ad);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            if (adLoadCallback != null) {
                adLoadCallback.onAdFailedToLoad(loadAdError);
            }
        }
    };

    public FullScreenContentCallback fullScreenListener = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (getAdListener() != null) {
                getAdListener().onAdClicked();
            }
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdClicked();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // With a direct-mediation reason the SDK close handling is skipped and the app is told
            // at once; otherwise the close goes through the guard and the event hub below.
            DirectMediationAdNotVerifyReason directMediationReason = AdVerifierHolder.INSTANCE.getDirectMediationReason();
            if (directMediationReason != null) {
                if (fullScreenCallback != null) {
                    fullScreenCallback.onAdDismissedFullScreenContent();
                    clearAfterDismiss();
                }
            } else if (!isDismissed.get()) {
                isDismissed.set(true);
                super.onAdDismissedFullScreenContent();
                if (getAdListener() != null) {
                    getAdListener().onAdClosed();
                }
                AdEventHub eventHandler = eventHub;
                if (eventHandler != null) {
                    // The lambda is given to runAfterEvents with the listed close-related events;
                    // inside it the app's dismiss is posted to the main thread, while the ad's
                    // callback and the stored ad are cleared on whichever thread runs the lambda.
                    eventHandler.runAfterEvents(new AdEvent[]{
                                    AdEvent.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION,
                                    AdEvent.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD,
                                    AdEvent.ON_AD_BLOCKED,
                                    AdEvent.ON_AD_CLOSED},
                            () -> {
                                UiThreads.runOnMain(() -> {
                                    if (fullScreenCallback != null) {
                                        fullScreenCallback.onAdDismissedFullScreenContent();
                                        clearAfterDismiss();
                                    }
                                });
                                // After this detach and the null below, showing the same
                                // RewardedAd again reaches no wrapper callbacks.
                                if (adRef.get() != null
                                        && adRef.get().getGamRewardedAd() != null) {
                                    adRef.get().getGamRewardedAd().setFullScreenContentCallback(null);
                                }

                                if (adRef.get() != null) {
                                    adRef.get().setRewardedAd(null);
                                }
                                return Unit.INSTANCE;
                            });
                }
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // The app is told first, then the ad is detached as after a dismiss;
            // clearAfterShowFailure runs even when adRef is empty.
            super.onAdFailedToShowFullScreenContent(adError);
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdFailedToShowFullScreenContent(adError);
            }
            if (adRef.get() != null) {
                if (adRef.get().getGamRewardedAd() != null) {
                    adRef.get().getGamRewardedAd().setFullScreenContentCallback(null);
                }

                adRef.get().setRewardedAd(null);
            }
            clearAfterShowFailure();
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
            // Runs before the listener check, so the lifecycle records the show even with no SDK
            // listener.
            lifecycle.markShown();
            if (getAdListener() != null && adRef.get() != null) {
                // loadInfo is built at show time from the listener's ad data; reportAdLoaded needs
                // both the listener and the wrapped ad, which this guard ensures.
                reportAdLoaded();
                getAdListener().onAdShown(adRef.get().getGamRewardedAd());
            }
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdShowedFullScreenContent();
                // onShownCleanup runs only when an app callback exists.
                onShownCleanup();
            }
        }

        public final void reportAdLoaded() {
            loadInfo = ReportFactory.INSTANCE.create(
                    new AdAdapterParams<>(
                            new WeakReference<>(adRef.get().getGamRewardedAd()),
                            getAdListener().getAdData().getSessionInfo(),
                            getAdListener().getAdData().getAdConfig(),
                            gamAdapter,
                            null
                    )
            );
        }
    };

    @Override
    public void onDestroyReference() {
        super.onDestroyReference();
        // Because loadCallbackListener calls this on every load, the mediation listener lives only
        // until the first successful load.
        mediationListener = null;
    }

    @Override
    public void attachListener() {
        // The swap happens only when the ad, its RewardedAd and an SDK listener all exist;
        // otherwise the app's callback stays on the ad.
        if (adRef.get() != null
                && adRef.get().getGamRewardedAd() != null
                && getAdListener() != null) {
            adRef.get().getGamRewardedAd().setFullScreenContentCallback(fullScreenListener);
        }
    }

    public final void releasePaidEventHelper() {
        CancellableTask paidEventHelper = this.paidEventHelper;
        if (paidEventHelper != null) {
            paidEventHelper.cancel();
            this.paidEventHelper = null;
        }
    }

    public final void initGamAdapter() {
        // Looked up again in bindAdapter and after resetAdapter; the cast expects the factory to
        // return a GamAdapterRef for GAM rewarded.
        gamAdapter = (GamAdapterRef) AdFactory.getInstance().getAdapter(AdSdk.GAM, AdFormat.REWARDED);
    }

    @Override
    public void registerBlockingListener() {
        // A block raised at display time becomes a synthetic dismiss through dispatchDismissed.
        listeners.add(new EventBinding(AdEvent.ON_AD_BLOCKING_ON_DISPLAY, this::dispatchDismissed));
    }

    @Override
    public Object getAdObject() {
        // The loader receives loadCallbackListener, which is how GAM load results enter this
        // class.
        return getLoadCallbackListener();
    }

    public final void bindAdapter(AdLoaderParams loaderParams) {
        initGamAdapter();
        this.adLoadCallback = (RewardedAdLoadCallback) loaderParams.getLoadCallback();
        initBinding();
    }

    @Override
    public void resetAdapter() {
        super.resetAdapter();
        initGamAdapter();
    }

    @Override
    public Object getLoadCallbackListener() {
        return loadCallbackListener;
    }

    public AdInfo buildAdInfo(AHGamRewardedAd ad, String responseId, Object object) {
        RewardedAd rewardedAd = ad.getGamRewardedAd();
        if (rewardedAd != null) {
            // Only the RewardedAd is read; when it is null, the previously stored adUnitId is
            // reused.
            adUnitId = rewardedAd.getAdUnitId();
        }
        return new AdInfo(AdSdk.GAM, rewardedAd, AdFormat.REWARDED, adUnitId);
    }

    @Override
    public void onLoadSuccess(Object ad) {
        // Reset before the null check, so every load call reopens the close path.
        isDismissed.set(false);
        lifecycle.markLoaded();
        clearLoadState();

        if (ad == null) return;

        RewardedAd gamAd = (RewardedAd) ad;
        DirectMediationAdNotVerifyReason directMediationReason = AdVerifierHolder.INSTANCE.getDirectMediationReason();

        // The full path needs a live wrapper and no direct-mediation reason; otherwise the app
        // just receives the ad on the main thread, nothing is hooked, and a report carries the
        // reason when there is one.
        if (adRef != null && adRef.get() != null && directMediationReason == null) {
            if (lifecycle != null) {
                lifecycle.setVerifying(true);
            }

            adRef.get().setRewardedAd(gamAd);

            // Computed on the calling thread, before the background task is queued.
            final String adapterName = extractAdapterName(gamAd);

            // TaskRunner is given the recording work and a follow-up that posts delivery to the
            // app and listener hookup to the main thread.
            TaskRunner.getInstance().execute(new BackgroundTask(() -> {
                if (adRef != null && adRef.get() != null) {
                    AdInfo adInfo = buildAdInfo(adRef.get(), null, null);
                    AdInfoRecorder.recordResponseInfo(gamAd.getResponseInfo(), adInfo);
                    AdInfoRecorder.recordAdapter(gamAd, adInfo, adapterName);
                    collectPartnerInfo(adRef.get().getGamRewardedAd(), adInfo, adapterName);

                    // A blocked ad is neither processed nor reported to the SDK listener, and
                    // responseId keeps its previous value.
                    if (!isBlocked(loaderParams, AdFormat.REWARDED)) {
                        processUnit(loaderParams.getInnerAd());
                        responseId = gamAd.getResponseInfo() != null ? gamAd.getResponseInfo().getResponseId() : null;
                        if (getAdListener() != null) {
                            getAdListener().onAdLoaded(loaderParams.getLoadedAd());
                        }
                    }
                }
            }), (o) -> UiThreads.runOnMain(() -> {
                try {
                    if (adLoadCallback != null) {
                        adLoadCallback.onAdLoaded(gamAd);
                        notifyLoaded();
                    }
                } finally {
                    if (lifecycle != null) {
                        lifecycle.markLoadDispatched();
                    }
                }
                bindPaidEventListener(gamAd);
                // Captured after the app's onAdLoaded, so a callback the app sets there is saved
                // before attachListener swaps in fullScreenListener.
                fullScreenCallback = gamAd.getFullScreenContentCallback();
                attachListener();
            }));
        } else {
            UiThreads.runOnMain(() -> {
                if (adLoadCallback != null) {
                    adLoadCallback.onAdLoaded(gamAd);
                }
                if(directMediationReason!=null && lifecycle !=null) {
                    lifecycle.report(new AdReport(AdFormat.REWARDED, gamAd.getAdUnitId(), adRef != null ? adRef.get() :null, AdSdk.NONE, null, adRequestId, directMediationReason));
                }
            });
        }
    }

    // First adapter that answered without error and with a class name, else the GAM name
    private String extractAdapterName(RewardedAd ad) {
        // Example: responses [failed A, ok with empty class name, ok "B"] give "B"; any exception,
        // such as missing response info, is logged and the GAM name is returned.
        try {
            return ad.getResponseInfo().getAdapterResponses().stream()
                    .filter(adapterResponse -> adapterResponse.getAdError() == null && !TextUtils.isEmpty(adapterResponse.getAdapterClassName()))
                    .map(AdapterResponseInfo::getAdapterClassName)
                    .findFirst()
                    .orElse(AdSdk.GAM.getName());
        } catch (Exception e) {
            ErrorLogger.report(e);
        }
        return AdSdk.GAM.getName(); // Default value
    }

    @Override
    public void release() {
        if (adRef.get() != null
                && adRef.get().getGamRewardedAd() != null
                && getAdListener() != null) {
            // Restores the app's callback before the fields below are nulled; without a listener
            // the ad keeps whatever callback it holds.
            adRef.get().getGamRewardedAd().setFullScreenContentCallback(fullScreenCallback);
        }

        fullScreenCallback = null;
        loadCallbackListener = null;
        fullScreenListener = null;
        // Cleared so a reused wrapper can dismiss again.
        isDismissed.set(false);
        super.release();
        adLoadCallback = null;
        mediationListener = null;

        releasePaidEventHelper();
    }

    @Override
    public void createListener() {

    }

    public final void bindPaidEventListener(RewardedAd ad) {
        Function0<OnPaidEventListener> getter = ad::getOnPaidEventListener;
        Function1<OnPaidEventListener, Unit> setter = it -> {
            ad.setOnPaidEventListener(it);
            return Unit.INSTANCE;
        };
        // The getter and setter let the helper read and replace the ad's paid-event listener
        // without holding the ad type itself.
        releasePaidEventHelper();
        paidEventHelper = new CancellableTask(getter, setter, scope, eventHub, null);
    }

    public final Unit dispatchDismissed(boolean forced) {
        try {
            // Runs the dismiss handler on the main thread; the forced flag is not read, and
            // failures are only logged.
            UiThreads.runOnMainNow(() -> fullScreenListener.onAdDismissedFullScreenContent());
        } catch (Exception e) {
            ErrorLogger.report(e);
        }
        return Unit.INSTANCE;
    }

    @Override
    public Unit onAdBlocked(AdBlockReason[] adBlockReasons) {
        super.onAdBlocked(adBlockReasons);
        // Read into a local once so the null check and the call see the same value.
        MediationCallback mediationListener = this.mediationListener;
        if (mediationListener != null) {
            mediationListener.onAdBlocked(adBlockReasons);
        }
        return Unit.INSTANCE;
    }
}
