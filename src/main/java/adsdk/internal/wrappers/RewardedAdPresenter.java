/*
 * Wraps an AdMob rewarded ad so that its load and full-screen events pass through a verification
 * step before they reach the app's own callbacks. adLoadCallback is the callback exposed through
 * getLoadCallbackX and getCallbackObject. When an ad loads, it stores the ad on the wrapper object
 * held in adReference and submits a verification task. Only when the verification result arrives
 * does it, on the main thread, forward the load to the app's loadListener, install a paid-event
 * proxy and swap in fullScreenEventCallback, keeping the app's own callback in fullScreenCallback.
 * Dismissal is held back until a close, limit or block event arrives, and clearAdState gives the
 * app callback back to the ad and nulls every listener.
 */
package adsdk.internal.wrappers;

import android.text.TextUtils;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.appharbr.sdk.engine.mediators.admob.rewarded.AHAdMobRewardedAd;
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
import kotlin.jvm.functions.Function1;

public class RewardedAdPresenter extends FullscreenAdPresenter<AHAdMobRewardedAd> {
    /**
     * Lets the dismissal body run once per shown ad. It is set on the first dismissal and cleared
     * on each new load and in clearAdState.
     */
    public final AtomicBoolean loadingFlag = new AtomicBoolean(false);
    /**
     * The app's load callback, taken from the constructor params. The app receives load and
     * failure events through this presenter, not from the SDK directly.
     */
    public RewardedAdLoadCallback loadListener;
    /**
     * The app's own full-screen callback, read from the ad before attachFullScreenCallback
     * replaces it. Every event fullScreenEventCallback receives is forwarded here.
     */
    public FullScreenContentCallback fullScreenCallback;
    /**
     * Paid-event proxy for the current ad, created on each verified load and released by
     * releaseJob.
     */
    public PaidEventListenerProxy paidEventJob = null;
    /**
     * AdMob rewarded network config set by loadAdapter; it is passed into the display event.
     */
    public AdMobRewardedConfig adMediator;

    // 负责广告准备就绪通知
    public RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(RewardedAd rewardedAd) {
            super.onAdLoaded(rewardedAd);

            onAdLoadFinished();

            // 重置关闭处理标记
            loadingFlag.set(false);

            checkControllerUnbound();

            // 读取广告预检结果
            DirectMediationAdNotVerifyReason mediationAdNotVerifyReason =
                    AdVerificationState.INSTANCE.getNotVerifyReason();

            // The verification path needs a reachable wrapper object and no pre-check reason.
            // Otherwise the load is delivered at once and, if there is a reason, reported as
            // unverified.
            if (adReference != null && adReference.get() != null && mediationAdNotVerifyReason == null) {
                // 保存响应ID
                if (rewardedAd.getResponseInfo() != null) {
                    responseId = rewardedAd.getResponseInfo().getResponseId();
                }

                // 通知广告准备就绪触发该事件
                if (lifecycleTracker != null) {
                    lifecycleTracker.setLoaded(true);
                }

                // 在广告单元广告对象中保存广告引用
                adReference.get().setRewardedAd(rewardedAd);

                // 扫描响应信息,判断他的adapter名称
                String adapterName = null;
                if (rewardedAd.getResponseInfo() != null) {
                    // Takes the first adapter response that has no error and a non-empty class
                    // name. For example, with responses [A failed, B ok, C ok], B is chosen; if
                    // none qualifies, the AdMob name is used.
                    for (AdapterResponseInfo info : rewardedAd.getResponseInfo().getAdapterResponses()) {
                        String className = info.getAdapterClassName();
                        if (info.getAdError() == null && !TextUtils.isEmpty(className)) {
                            adapterName = className;
                            break;
                        }
                    }
                }

                // Unknown / Cannot obtain adapter source (AdMob)
                String finalAdapterName = adapterName == null ? AdSdk.ADMOB.getName() : adapterName;

                // The first lambda builds and parses the ad data and may notify the app listener.
                // The second runs with the result and posts the rest to the main thread.
                // fullScreenCallback must be read before attachFullScreenCallback runs; read
                // afterwards, it would be fullScreenEventCallback itself, and every forwarded
                // event would call back into itself.
                AdVerifier.getInstance().verify(new VerificationTask(() -> {

                    // 检查此引用是否仍然可用。
                    if (adReference != null && adReference.get() != null) {

                        // 创建广告包装对象
                        MediationAdData mediationAdDataWrapper = createAdWrapper(adReference.get(), null, null);

                        AdMobResponseParser.parseResponseInfo(rewardedAd.getResponseInfo(), mediationAdDataWrapper);
                        AdMobResponseParser.parseAd(rewardedAd, mediationAdDataWrapper, finalAdapterName);
                        // 当广告准备就绪时调用通知回调。
                        notifyAdReady(adReference.get().getAdMobRewardedAd(), mediationAdDataWrapper, finalAdapterName);

                        // The app listener's onAdLoaded fires only when checkFormat returns false
                        // for the held ad and the REWARDED format.
                        if (!checkFormat(loadedAdHolder, AdFormat.REWARDED)) {

                            adInfo = loadedAdHolder.getAdInfo();

                            if (getAdListener() != null) {
                                getAdListener().onAdLoaded(loadedAdHolder.getAd());
                            }
                        }
                    }
                }), result -> ThreadUtils.postOnMainThread(() -> {
                    onRewardedAdLoaded(rewardedAd);
                    setPaidListener(rewardedAd);
                    fullScreenCallback = rewardedAd.getFullScreenContentCallback();
                    attachFullScreenCallback();
                }));
                // Returning here stops the fallback below from delivering the same load a second
                // time.
                return;
            }

            // Reached when the wrapper is gone or the pre-check gave a reason. The load goes
            // straight to the app, and no full-screen or paid-event wrapper is installed.
            onRewardedAdLoaded(rewardedAd);

            // 广告未通过预检时上报
            if (mediationAdNotVerifyReason != null && lifecycleTracker != null) {
                // AdSdk.NONE and null ad data are reported because no adapter was resolved on this
                // path.
                lifecycleTracker.onAdNotVerified(new UnverifiedAdEvent(AdFormat.REWARDED,
                        rewardedAd.getAdUnitId(),
                        adReference != null ? adReference.get() : null,
                        AdSdk.NONE,
                        null,
                        ahListener,
                        mediationAdNotVerifyReason));
            }
        }

        // The proxy reads the ad's current paid listener through the getter and installs its
        // replacement through setOnPaidEventListener, so revenue events can pass through
        // eventDispatcher.
        public final void setPaidListener(RewardedAd rewardedAd) {
            releaseJob();
            paidEventJob = new PaidEventListenerProxy(() -> rewardedAd.getOnPaidEventListener(),
                    (Function1<OnPaidEventListener, Unit>) onPaidEventListener -> {
                        rewardedAd.setOnPaidEventListener(onPaidEventListener);
                        return Unit.INSTANCE;
                    },
                    scope, eventDispatcher, null);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            super.onAdFailedToLoad(adError);

            // 调用应用层代码的加载回调
            if (loadListener != null) {
                // Load failures skip verification entirely and reach the app's callback directly.
                loadListener.onAdFailedToLoad(adError);
            }
        }
    };

    public FullScreenContentCallback fullScreenEventCallback = new FullScreenContentCallback() {

        // Dereferences adReference and getAdListener() without null checks, so it may run only
        // while both exist. onAdShowedFullScreenContent checks the listener before calling it.
        public final void dispatchShowEvent() {
            // 将广告显示到SDK事件分析器事件。
            dispatchEvent(DisplayEventFactory.INSTANCE.create(new DisplayEventData<>(
                    new WeakReference<>(adReference.get().getAdMobRewardedAd()),
                    getAdListener().getAdSettings().getDurationLimit(),
                    getAdListener().getAdSettings().getClickLimit(),
                    adMediator, null)));
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();

            if (getAdListener() != null) {
                getAdListener().onAdClicked();
            }

            // Each event goes first to the app listener and then to the app's own full-screen
            // callback, when those exist.
            if (fullScreenCallback != null) {
                fullScreenCallback.onAdClicked();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {

            // A repeated dismissal, for example a block-triggered dismissal followed by the real
            // one, returns here while the flag is set.
            if (loadingFlag.get()) {
                return;
            }

            loadingFlag.set(true);
            super.onAdDismissedFullScreenContent();

            // 调用应用程序代码的回调
            if (getAdListener() != null) {
                getAdListener().onAdClosed();
            }

            // 等待以下任一事件后再通知应用层并释放广告
            AdEventDispatcher dispatcher = eventDispatcher;
            if (dispatcher != null) {
                // The app's dismissal callback and handleDismiss wait until any of these four
                // events fires. The ad's callback and the stored ad are then cleared on the thread
                // delivering the event, so the ad cannot be shown again.
                dispatcher.onAnyEvent(new AdEvent[]{AdEvent.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION,
                        AdEvent.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD, AdEvent.ON_AD_BLOCKED,
                        AdEvent.ON_AD_CLOSED}, () -> {
                    ThreadUtils.postOnMainThread(() -> {
                        if (fullScreenCallback != null) {
                            fullScreenCallback.onAdDismissedFullScreenContent();
                            // handleDismiss runs only when an app full-screen callback was
                            // captured.
                            handleDismiss();
                        }
                    });
                    if (adReference.get() != null && adReference.get().getAdMobRewardedAd() != null) {
                        adReference.get().getAdMobRewardedAd().setFullScreenContentCallback(null);
                    }
                    if (adReference.get() != null) {
                        adReference.get().setRewardedAd(null);
                    }
                    return Unit.INSTANCE;
                });
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);

            if (fullScreenCallback != null) {
                fullScreenCallback.onAdFailedToShowFullScreenContent(adError);
            }

            // 在广告无法显示时从广告对象中清除引用
            if (adReference.get() != null && adReference.get().getAdMobRewardedAd() != null) {
                adReference.get().getAdMobRewardedAd().setFullScreenContentCallback(null);
            }

            if (adReference.get() != null) {
                adReference.get().setRewardedAd(null);
            }

            // Runs after the ad's references have been cleared.
            handleShowFailure();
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

            lifecycleTracker.onShown();

            if (getAdListener() != null) {
                dispatchShowEvent();

                getAdListener().onAdShown(adReference.get().getAdMobRewardedAd());
            }

            if (fullScreenCallback != null) {
                fullScreenCallback.onAdShowedFullScreenContent();
                // resetAdState runs only when an app callback was captured.
                resetAdState();
            }
        }
    };

    /**
     * Loads the network config, then takes the app's load callback from the params. The cast means
     * a callback of any other type throws ClassCastException here. Listener registration comes
     * last.
     */
    public RewardedAdPresenter(AdPresenterParams eventListener) {
        super(eventListener);

        loadAdapter();

        this.loadListener = (RewardedAdLoadCallback) eventListener.getLoadCallback();

        registerListeners();
    }

    /**
     * Releases the proxy at most once, because nulling the field turns later calls into no-ops.
     */
    public final void releaseJob() {
        PaidEventListenerProxy job = this.paidEventJob;
        if (job != null) {
            job.release();
            this.paidEventJob = null;
        }
    }

    public final void loadAdapter() {
        adMediator = (AdMobRewardedConfig) ConfigRepository.getInstance().getAdNetworkConfig(AdSdk.ADMOB,
                AdFormat.REWARDED);
    }

    @Override
    public void attachFullScreenCallback() {

        // The presenter's callback goes onto the ad only while the wrapper, its ad and an app
        // listener all exist; otherwise the app's callback stays in place.
        if (adReference.get() != null && adReference.get().getAdMobRewardedAd() != null) {

            if (getAdListener() != null) {
                adReference.get().getAdMobRewardedAd().setFullScreenContentCallback(fullScreenEventCallback);
            }
        }
    }

    @Override
    public void reloadAdapter() {
        super.reloadAdapter();
        loadAdapter();
    }

    @Override
    public Object getLoadCallbackX() {
        // Returns null once clearAdState has nulled adLoadCallback.
        return adLoadCallback;
    }

    // 广告在展示时被拦截的监听
    @Override
    public void registerBlockingListener() {
        // A block during display is routed to onAdBlockedOnDisplay, which handles it as a
        // dismissal.
        eventSubscriptions.add(new AdEventSubscription(AdEvent.ON_AD_BLOCKING_ON_DISPLAY, this::onAdBlockedOnDisplay));
    }

    @Override
    public Object getCallbackObject() {
        return getLoadCallbackX();
    }

    /**
     * Overwrites the adUnitId field with the ad's unit id when the ad exists. When the ad is null,
     * the previous adUnitId is kept and the data is built with a null ad.
     */
    public MediationAdData createAdWrapper(AHAdMobRewardedAd adObject, String d, Object o) {

        // 从包装对象取出AdMob广告并创建广告数据
        RewardedAd adMobRewardedAd = adObject.getAdMobRewardedAd();

        if (adMobRewardedAd != null) {
            adUnitId = adMobRewardedAd.getAdUnitId();
        }

        return new MediationAdData(AdSdk.ADMOB, adMobRewardedAd,
                AdFormat.REWARDED, adUnitId);
    }

    @Override
    public void clearAdState() {

        // Gives the app's callback back to the ad before the fields are nulled, so later events
        // bypass this presenter.
        if (adReference.get() != null && adReference.get().getAdMobRewardedAd() != null) {

            if (getAdListener() != null) {
                adReference.get().getAdMobRewardedAd().setFullScreenContentCallback(fullScreenCallback);
            }
        }

        fullScreenCallback = null;
        adLoadCallback = null;
        fullScreenEventCallback = null;
        loadListener = null;

        loadingFlag.set(false);
        releaseJob();
        super.clearAdState();
    }

    /**
     * The finally block reports delivery to lifecycleTracker even if the app's onAdLoaded throws.
     * The exception then propagates and the ad is not stored on the wrapper.
     */
    public final void onRewardedAdLoaded(RewardedAd rewardedAd) {
        try {
            // 调用应用层代码的加载回调。
            if (loadListener != null) {
                loadListener.onAdLoaded(rewardedAd);
                onLoadCallbackNotified();
            }
        } finally {
            if (lifecycleTracker != null) {
                lifecycleTracker.onLoadCallbackDelivered();
            }
        }

        // 在广告单元广告对象中保存广告引用
        if (adReference.get() != null) {
            adReference.get().setRewardedAd(rewardedAd);
        }
    }

    // 广告在展示时被拦截后按关闭处理
    public final Unit onAdBlockedOnDisplay(boolean blocked) {
        try {
            ThreadUtils.runOnMainThread(() -> fullScreenEventCallback.onAdDismissedFullScreenContent());
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
        return Unit.INSTANCE;
    }

    /**
     * Nothing to do for this format.
     */
    @Override
    public void onDestroyAd() {
    }
}
