/*
 * Watches an AppLovin rewarded ad shown as MRAID. At construction it builds handler params whose
 * player detector targets the rewarded media-player and audio-track element types, loads the
 * AppLovin rewarded config and passes a player event handler to initialize. When the ad loads, it
 * keeps a weak reference to the ad object and reports the ad as validated on display. When the ad
 * is shown, it starts web-view inspection and searches the activity's views for the player,
 * posting it on the event bus. setWebViewRef stores the web view and opens an inspection session
 * over the loaded ad; clearReferences releases that session and both weak references.
 */
package adsdk.internal.wrappers;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.configuration.model.adnetworks.player.PlayerConfigOwner;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdDataType;
import com.appharbr.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.Dispatchers;

public class ApplovinRewardedPresenter extends NetworkAdPresenter {
    /**
     * Receives player events from the handler that createPlayerPresenter builds.
     */
    public final PlayerEventHandler rewardedPlayerEventHandler;
    public AppLovinRewardedConfig mediator;
    /**
     * Inspection session opened by createPlayerSession and released by releasePlayer.
     */
    public AdObjectInspector playerSession;
    /**
     * Holds the web view object passed to setWebViewRef.
     */
    public WeakReference<Object> playerObjectWeakRef;
    /**
     * Holds the ad object passed to onAdLoaded, which createPlayerSession uses as its view
     * reference.
     */
    public WeakReference<Object> applovinPlayerPresenterViewRef;
    public final VideoPlayerTracker videoPlayerConfig;

    public ApplovinRewardedPresenter(AdLoaderFacade adLoaderFacade) {
        // createAdConfig has to be static because it runs before the instance exists, so it uses
        // only the facade.
        super(adLoaderFacade, createAdConfig(adLoaderFacade), false);

        rewardedPlayerEventHandler = new PlayerEventHandler(true, Dispatchers.getDefault());
        videoPlayerConfig = new VideoPlayerTracker(adLoaderFacade.getAdRequest().getPlacementId());

        loadConfig();

        // The event handler and tracker are created before initialize receives the handler.
        initialize(adLoaderFacade.getAdObject(), adLoaderFacade.getAdRequest(), null, rewardedPlayerEventHandler);
    }

    public static PlayerSourceParams createAdPresenter(AdLoaderFacade adLoaderFacade) {
        // AppLovin rewarded player source with MRAID data, unknown element type, and the default
        // and main dispatchers.
        return new PlayerSourceParams(AdSdk.APPLOVIN,
                AdFormat.REWARDED,
                AdDataType.MRAID,
                adLoaderFacade.getScope(),
                AdElementType.UNKNOWN,
                Dispatchers.getDefault(),
                Dispatchers.getMain(),
                AdElementType.UNKNOWN.toString(),
                PlayerConfigOwner.AD,
                null);
    }

    public static AdHandlerParams createAdConfig(AdLoaderFacade adLoaderFacade) {
        return new AdHandlerParams(new AdHandlerData(adLoaderFacade.getContext(),
                adLoaderFacade.getScope(),
                AdSdk.APPLOVIN,
                AppLovinInfo.INSTANCE.getSdkVersion(),
                AdFormat.REWARDED,
                adLoaderFacade.getAdRequest().getPlacementId(),
                adLoaderFacade.getAdRequest().getAdUnitId(),
                createPlayerConfig(adLoaderFacade),
                null));
    }

    public static PlayerDetector createPlayerConfig(AdLoaderFacade adLoaderFacade) {
        // The detector chooses between the rewarded MRAID media-player and audio-track element
        // types.
        AppLovinPlayerDetector.PlayerTypes.Selection typeSelection =
                new AppLovinPlayerDetector.PlayerTypes.Selection(AdElementType.APPLOVIN_REWARDED_MRAID_MEDIA_PLAYER,
                        AdElementType.APPLOVIN_REWARDED_MRAID_AUDIO_TRACK);

        return new AppLovinPlayerDetector(createAdPresenter(adLoaderFacade), typeSelection);
    }

    public final void releasePlayer() {
        AdObjectInspector session = this.playerSession;
        // Releases the session at most once; the field is nulled afterwards.
        if (session != null) {
            session.release();
            this.playerSession = null;
        }
    }

    public final void loadConfig() {
        mediator = (AppLovinRewardedConfig) ConfigRepository.getInstance().getAdNetworkConfig(AdSdk.APPLOVIN,
                AdFormat.REWARDED);
    }

    public final void attachPlayerView(Activity activity) {
        // Inspection is first started with the activity. It starts again with the stored web view
        // if that is still reachable, so one show can start it twice.
        attachWebView(activity);

        // Look up the player view by configured keys, otherwise fall back to the MediaPlayer inside AppLovinVideoView
        View foundPlayer = ViewFinder.findViewByKeys(
                activity,
                mediator.getPlayerConfig(AdDataType.MRAID).getPlayerViewPackageKeys().toArray(new String[0]));

        // Posts the player found by the configured keys. Only when that fails does it fall back to
        // the MediaPlayer field found by reflection on the named video view.
        if (foundPlayer != null) {
            getEventBus().post(AdEvent.ON_AD_PLAYER_DATA_READY, foundPlayer);
        } else {
            Object immediateVideoViewObject = ReflectionUtils.findFieldOfType(MediaPlayer.class,
                    ViewFinder.findViewByClassNames(activity, new String[]{"com.applovin.impl.adview.AppLovinVideoView"}),
                    Integer.valueOf(0));
            // When neither lookup finds anything, no player event is posted.
            if (immediateVideoViewObject != null) {
                getEventBus().post(AdEvent.ON_AD_PLAYER_DATA_READY, immediateVideoViewObject);
            }
        }

        WeakReference<Object> webViewRef = this.playerObjectWeakRef;
        if (webViewRef != null) {
            Object foundWebView = webViewRef.get();
            if (foundWebView != null) {
                attachWebView(foundWebView);
            }
        }
    }

    public final void attachWebView(Object webView) {
        // mediator must already be loaded, because its duration config sets the inspection limit.
        // Metadata comes from displaySession when present, and every web view found is passed to
        // webViewCollector.
        getWebViewMonitor().start(new WebViewInspectionTask(getFacade().getScope(),
                AdElementType.APPLOVIN_REWARDED_WEBVIEW,
                webView,
                mediator.getDurationConfig().getActualMd(adHandler.getMediatedSdk(), AdFormat.REWARDED),
                webViewCollector,
                ApplovinRewardedPresenter.class,
                "onAdDisplayed",
                displaySession != null ? displaySession.getMetadata() : null,
                (Function1<WebView, Unit>) view -> {
                    webViewCollector.onWebViewFound(view);
                    return Unit.INSTANCE;
                }));
    }

    @Override
    public void onAdLoaded(Object ad) {
        // Saved before super.onAdLoaded so that a later setWebViewRef can build the session from
        // it.
        applovinPlayerPresenterViewRef = new WeakReference<>(ad);

        super.onAdLoaded(ad);

        adHandler.onAdLoaded(ad);

        if (getFacade().getLifecycleTracker() != null) {
            // Every loaded ad is reported with AD_VALIDATED_ON_DISPLAY, together with the
            // handler's ad data when adHandler exists.
            getFacade().getLifecycleTracker().onAdNotVerified(new UnverifiedAdEvent(AdFormat.REWARDED,
                    getFacade().getAdRequest().getAdUnitId(),
                    getFacade().getAdRequest().getAd(),
                    AdSdk.APPLOVIN,
                    adHandler != null ? adHandler.getAdData(null) : null, getFacade().getAhListener(),
                    DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY));
        }
    }

    @Override
    public void trackPlayerState() {
        videoPlayerConfig.track(mediator.getPlayerTrackingConfig(),
                getFacade().getAdRequest());
    }

    @Override
    public void onAdShown(Activity activity) {
        super.onAdShown(activity);

        attachPlayerView(activity);
    }

    @Override
    public void createPlayerPresenter(Object webView,
                                      MediationAdData adWrapper) {
        HandlerConfig adConfig = getFacade().getHandlerConfig();
        // Without a handler config, no handler is built and adHandler keeps its previous value.
        if (adConfig == null) {
            return;
        }

        AppLovinRewardedHandler presenter = new AppLovinRewardedHandler(webView,
                getAdContainer(),
                adWrapper,
                null,
                (AppLovinHandlerConfig) adConfig,
                getEventBus());

        // Wires the new handler's player events into the shared handler before it becomes
        // adHandler.
        rewardedPlayerEventHandler.attach(presenter.getPlayerEvents());

        adHandler = presenter;
    }

    @Override
    public void reloadConfig() {
        loadConfig();
    }

    @Override
    public void setWebViewRef(Object webViewObject) {
        playerObjectWeakRef = new WeakReference<>(webViewObject);

        // Uses the ad reference saved by onAdLoaded; if setWebViewRef runs first, that reference
        // is null.
        createPlayerSession(applovinPlayerPresenterViewRef);

        super.setWebViewRef(webViewObject);
    }

    @Override
    public void clearReferences() {
        super.clearReferences();

        // The session is released before the weak references are cleared and nulled.
        releasePlayer();

        if (playerObjectWeakRef != null) {
            playerObjectWeakRef.clear();
            playerObjectWeakRef = null;
        }

        if (applovinPlayerPresenterViewRef != null) {
            applovinPlayerPresenterViewRef.clear();
            applovinPlayerPresenterViewRef = null;
        }
    }

    public final void createPlayerSession(WeakReference<Object> playerViewWeakRef) {
        try {
            // If building the session throws, for example when the handler's ad object is not an
            // InspectableAdObject, the error is logged and playerSession keeps its earlier value.
            playerSession = new AdObjectInspector(getEventBus(),
                    playerViewWeakRef,
                    AdFormat.REWARDED,
                    AdElementType.APPLOVIN_REWARDED_OBJECT,
                    (InspectableAdObject) adHandler.getAdObject());
        }
        catch (Exception e) {
            ExceptionLogger.log(e);
        }
    }
}
