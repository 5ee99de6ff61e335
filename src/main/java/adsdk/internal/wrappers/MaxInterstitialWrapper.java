/*
 * Wraps a mediated interstitial so the engine sees its lifecycle. adListener is handed to the ad
 * as its internal listener and forwards each callback to the app's listener after the engine's own
 * steps. On load, unless the verifier supplies a reason to skip, it hooks the revenue listener and
 * runs ad analysis in a background task. It then delivers onAdLoaded to the app on the main
 * thread. Hiding is held back until the event dispatcher sees the first of several close-related
 * events. Blocking closes the ad through the adapter's listener, found by reflection. resetState
 * clears the per-ad flags on every new load, except revenueHooked.
 */
package adsdk.internal.wrappers;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.engine.AdBlockReason;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

public class MaxInterstitialWrapper extends FullscreenAdWrapper<MaxInterstitialAd>{

    /**
     * The app's listener taken from the loader params; it may be null, so every forward checks it
     * first.
     */
    public final MaxAdListener listener;
    /**
     * Lets the close steps in onAdHidden run only once per displayed ad.
     */
    public final AtomicBoolean closeHandled = new AtomicBoolean(false);
    /**
     * Never cleared here, so the hook is tried at most once per wrapper.
     */
    public final AtomicBoolean revenueHooked = new AtomicBoolean(false);
    /**
     * True from onAdDisplayed until the next resetState.
     */
    public final AtomicBoolean displayed = new AtomicBoolean(false);
    /**
     * Weak reference to the displayed ad, read by notifyHiddenIfDisplayed.
     */
    public WeakReference<MaxAd> adRef = null;
    /**
     * The ad's own revenue listener, read by reflection before ours replaces it, so revenue
     * callbacks can still be passed on.
     */
    public MaxAdRevenueListener revenueListener;

    public MaxInterstitialWrapper(AdLoaderParams wrapperFields) {
        super(wrapperFields);
        listener = (MaxAdListener) wrapperFields.getListener();
        initialize();
        // Starting from construction time means a click within 200 ms of construction is ignored.
        lastClickTime = System.currentTimeMillis();
    }

    @Override
    public AdInfo createAdData(MaxInterstitialAd adObject,String placement, Object displayedObject) {
        // Also stores adUnitId on the wrapper as a side effect.
        adUnitId = adObject.getAdUnitId() ;
        return new AdInfo(AdSdk.MAX, adObject, AdFormat.INTERSTITIAL
                ,adUnitId) ;
    }

    @Override
    public void stopMonitoring() {

    }
    @Override
    public void startMonitoring() {

    }

    @Override
    public void resetState() {
        super.resetState();
        if(adObjectRef !=null) {
            adObjectRef.get();
        }
        // Clears per-ad flags so the next ad starts undisplayed and with its close not yet
        // handled.
        closeHandled.set(false);
        displayed.set(false);
        // Drops the old ad so a later hidden notification cannot refer to it.
        if(adRef !=null) adRef.clear();
        adRef = null;
    }

    public final void notifyHiddenIfDisplayed() {
        // Forwards only when the ad was displayed and is still reachable.
        if(displayed.get() && adRef!= null && adRef.get() != null){
            adListener.onAdHidden(adRef.get());
        }
    }

    // Replaces the ad's revenue listener with ours once, keeping the original one to forward to
    public final void hookRevenueListener(){
        // The flag is set before the lookup, so a failed lookup is not retried.
        if(revenueHooked.get() || adObjectRef == null|| adObjectRef.get() == null) return;
        revenueHooked.set(true);
        // The internal class is touched only after a check that it exists at runtime.
        if(UiThreads.isClassAvailable("com.applovin.impl.mediation.ads.MaxFullscreenAdImpl")) {
            MaxFullscreenAdImpl view = ReflectionSearch.findByType(MaxFullscreenAdImpl.class, adObjectRef.get(),0);
            if(view == null) return;
            // Reads the private field first so the original listener is kept before both setters
            // below replace it.
            revenueListener = ReflectionFields.getFieldValue(view,"revenueListener", 1,MaxAdRevenueListener.class);
            adObjectRef.get().setRevenueListener(revenueAdListener);
            // The listener is set on the ad object and on its internal implementation.
            view.setRevenueListener(revenueAdListener);
        }
    }

    @Override
    public Object getInternalListener() {
        return adListener;
    }


   public final MaxAdListener adListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            // Clears the previous ad's state before this ad is treated as new.
            resetState();
            onNewAdLoaded();

            DirectMediationAdNotVerifyReason adNotValidateReason = AdVerifierHolder.verifier.getNotVerifyReason();

            // A non-null reason means this ad is not verified. The app gets onAdLoaded at once,
            // and a report goes out with AdSdk.NONE and no details.
            if (adNotValidateReason != null) {
                if (listener != null) {
                    listener.onAdLoaded(ad);
                    onLoadCallbackDelivered();
                }
                if (adReporter != null) {
                    adReporter.report(new AdReport(AdFormat.INTERSTITIAL, ad.getAdUnitId()
                            , adObjectRef != null ? adObjectRef.get() : null, AdSdk.NONE
                            , null, ahListener, adNotValidateReason));
                }

            } else {
                // Verified path: analysis runs off the main thread, and the app's callback is
                // posted to the main thread afterwards.
                creativeId = ad.getCreativeId();
                hookRevenueListener();
                TaskRunner.getInstance().execute(//run
                        new AsyncTask(() -> {
                            // The ad object may have been collected by the time the task runs.
                            if(adObjectRef == null || adObjectRef.get() == null) return;
                            AdInfo adInfo = createAdData(adObjectRef.get(),null,null) ;
                           adInfo.setCreativeId(ad.getCreativeId()) ;
                            adInfo.setNetworkPlacement(ad.getNetworkPlacement()) ;
                            adInfo.setNetworkInfo(MaxAdHelper.INSTANCE.getNetworkInfo(ad));
                            adInfo.setRevenueInfo(MaxAdHelper.INSTANCE.getRevenueInfo(ad));
                            String format;
                            // With in-app bidding, the adapter class comes from the
                            // "adapter_class" extra, falling back to the helper when that key is
                            // missing. If extras are null, format stays "". Without bidding, the
                            // helper is always used.
                            if(inAppBidding != null){
                                format = adInfo.getExtras() != null
                                        ? adInfo.getExtras().getString("adapter_class")
                                        :  "";
                               if(format == null) {
                                   format = MaxAdHelper.INSTANCE.getAdapterClassName(ad);
                               }
                            }else {
                                format = MaxAdHelper.INSTANCE.getAdapterClassName(ad);
                            }
                            processAd(ad,adInfo,format);

                            // A blocked ad stops here, so applyResult and the fullscreen
                            // listener's onAdLoaded are skipped.
                            if (shouldBlock(adAnalysis, AdFormat.INTERSTITIAL)) {
                                return;
                            };

                            applyResult(adAnalysis.getResult());
                            if (getFullscreenListener() != null) {
                                getFullscreenListener().onAdLoaded(adAnalysis.getAdData());
                            }
                        }), o -> //onPostExecute
                        UiThreads.runOnMain(() -> {
                            if (listener != null) {
                                listener.onAdLoaded(ad);
                                onLoadCallbackDelivered();
                            }
                        }));

            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            if(listener != null) {
                listener.onAdLoadFailed(adUnitId,error);
            }
        }

       // Delays the app's hidden callback by 1000 ms when shouldDelayClose is true, and by 0
       // otherwise.
       private long getDelayMillis(){
           return shouldDelayClose()? TimeUnit.SECONDS.toMillis(1) : 0L ;
       }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            // Records the ad and the displayed flag before any listener runs, so the hidden and
            // blocked paths can see them.
            adRef = new WeakReference<>(ad);
            displayed.set(true);

            if (adReporter != null) {
                adReporter.markDisplayed();
            }
            if (getFullscreenListener() != null) {
                getFullscreenListener().onAdDisplayed(adObjectRef.get());
            }
            if (listener != null) {
                listener.onAdDisplayed(ad);
                onDisplayCallbackDelivered();
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            DirectMediationAdNotVerifyReason adNotValidateReason = AdVerifierHolder.verifier.getNotVerifyReason();
            // Unverified ads are forwarded as hidden right away, without the close steps.
            if (adNotValidateReason != null) {
                if (listener != null) {
                    listener.onAdHidden(ad);
                    onHiddenCallbackDelivered();
                }
            } else {
                // Only the first hidden callback after a display runs the close steps.
                if (displayed.get()
                        && !closeHandled.get()) {
                    closeHandled.set(true);
                    if (getFullscreenListener() != null) {
                        getFullscreenListener().onAdClosed();
                        getFullscreenListener().onStop();
                    }
                    // With no dispatcher, this returns without forwarding onAdHidden to the app.
                    if (eventDispatcher == null) return;
                    final AdEvent[] events = new AdEvent[] {
                            AdEvent.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION,
                            AdEvent.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD,
                            AdEvent.ON_AD_BLOCKED,
                            AdEvent.ON_AD_CLOSED
                    };
                    // Waits for whichever of the four events comes first, then posts the app's
                    // onAdHidden to the main thread after getDelayMillis.
                    eventDispatcher.onFirstOf(events, () -> {
                        UiThreads.runOnMain(()->{
                            if (listener != null) {
                                listener.onAdHidden(ad);
                                onHiddenCallbackDelivered();
                            }
                        },getDelayMillis());
                        return Unit.INSTANCE;
                    });
                }
            }
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            long currentTime = System.currentTimeMillis();
            // Ignore clicks that come within 200 ms of the previous one
            if (currentTime - lastClickTime >= 200) {
                lastClickTime = currentTime;
                if (getFullscreenListener() != null) {
                    getFullscreenListener().onAdClicked();
                }
                if (listener != null) {
                    listener.onAdClicked(ad);
                }
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error){
            if(listener != null) {
                listener.onAdDisplayFailed(ad,error);
            }
            // Marked as delivered even when there is no app listener.
            onDisplayFailedCallbackDelivered();
        }

    };

    /**
     * Time of the last accepted click, in milliseconds.
     */
    public long lastClickTime;

    public final Unit onBeforeForceClose(Object o) {
        // Needs adObjectRef set; prepares the ad before the engine force-closes it.
        MaxAdHelper.INSTANCE.prepareForceClose(adObjectRef.get(), 0);
        return Unit.INSTANCE;
    }

    @Override
    public void addEventHandlers() {
        // Callbacks that run before the ad is force closed
        eventHandlers.add(new AdEventHandler(AdEvent.BEFORE_AD_FORCE_CLOSED_TIME_LIMIT, this::onBeforeForceClose));
        // The time-limit and click-threshold force closes share one preparation handler.
        eventHandlers.add(new AdEventHandler(AdEvent.BEFORE_AD_FORCE_CLOSED_CLICK_THRESHOLD, this::onBeforeForceClose));
    }




   public final MaxAdRevenueListener revenueAdListener = new MaxAdRevenueListener() {
        @Override
        public void onAdRevenuePaid(MaxAd ad) {

            // The engine gets the revenue info first; then the original listener is called, so its
            // own revenue callbacks continue.
            if (eventDispatcher != null) {
                eventDispatcher.dispatch(AdEvent.ON_REVENUE_EXTRACTED, MaxAdHelper.INSTANCE.getRevenueInfo(ad));
            }

            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }

        }
    };

    // Closes the blocked ad through the adapter's listener and reports it as hidden
    @Override
    public Unit onAdBlocked(AdBlockReason[] reasons) {
        // The base handling runs first; the rest runs only when the adapter listener class exists
        // at runtime.
        super.onAdBlocked(reasons);
        if (UiThreads.isClassAvailable("com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener")) {
            // Searches the ad object up to depth 4 for the adapter's listener; calling its hidden
            // callback makes the SDK treat the ad as closed.
            MaxInterstitialAdapterListener adapterListener = ReflectionSearch.findByType(
                    ReflectionKey.APPLOVIN_INTERSTITIAL_ADAPTER_LISTENER,
                    MaxInterstitialAdapterListener.class, adObjectRef.get(), 4);
            if (adapterListener != null) {
                adapterListener.onInterstitialAdHidden();
            }
            if (getFullscreenListener() != null) {
                getFullscreenListener().onStop();
            }
            // This goes through adListener.onAdHidden, where closeHandled stops the close steps
            // from running twice for one ad.
            notifyHiddenIfDisplayed();
        }
        return Unit.INSTANCE;
    }
}
