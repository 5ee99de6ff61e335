/*
 * Wraps one network's rewarded ad for the verification engine. The constructor builds a config,
 * fetches the rewarded adapter and runs setup, in that order. Load and display go through
 * dispatchEvent to the view locator. The config carries a player handler built from an injected
 * video player and an injected player view. On display the wrapper also dispatches for the stored
 * ad object and publishes player data. That data is a player or surface view found in the
 * activity, or else the ad object. setAdObject keeps the ad object weakly in playerRef, and
 * release clears it.
 */
package adsdk.internal.wrappers;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.configuration.model.adnetworks.player.PlayerConfigOwner;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdDataType;
import com.appharbr.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

import kotlin.Unit;

import kotlinx.coroutines.Dispatchers;

public class ChartboostRewardedAd extends AdNetworkWrapper {
   public ChartboostRewardedAdapter rewardedAdapter;
    /**
     * A weak reference, so the wrapper does not keep the ad object alive. It is set by setAdObject
     * and cleared by release.
     */
    public WeakReference<Object> playerRef;

    public ChartboostRewardedAd(AdPresenter adPresenter) {
        super(adPresenter, createConfig(adPresenter), false);
        // The adapter is fetched before setup runs.
        loadAdapter();
        setup(adPresenter.getAd() ,adPresenter.getAdUnitInfo() ,null,null);

    }

    public final void loadAdapter() {
        rewardedAdapter = (ChartboostRewardedAdapter) AdapterRegistry.getInstance().getAdapter(AdSdk.CHARTBOOST
                , AdFormat.REWARDED);
    }

    /**
     * Static because createConfig, which runs inside the super(...) arguments, calls it. The
     * player and the player view are built from the same params.
     */
    public static PlayerHandler createMediaPlayer(AdPresenter adPresenter) {
          PlayerParams explicitPlayer = new PlayerParams(AdSdk.CHARTBOOST
                , AdFormat.REWARDED, AdDataType.JSON,
                 adPresenter.getCoroutineScope()
                , ReflectionKey.CHARTBOOST_REWARDED_MEDIA_PLAYER
                , Dispatchers.getDefault()
                , Dispatchers.getMain()
                , null
                , PlayerConfigOwner.AD
                , null  );

         InjectedVideoPlayer injectedVideoPlayer = new InjectedVideoPlayer(explicitPlayer);
         InjectedPlayerView injectedMediaPlayerView = new InjectedPlayerView(explicitPlayer);
        return new ChartboostPlayerHandler(injectedVideoPlayer, injectedMediaPlayerView);
    }

    @Override
    public void onDisplayed(Activity activity) {
        super.onDisplayed(activity);
        dispatchEvent(activity, "onAdDisplayed", null);

        // Runs after the activity event has been dispatched.
        attachPlayerView(activity);

        // A second display event for the stored ad object, if it is still reachable.
        if(playerRef != null && playerRef.get()!=null) {
            dispatchEvent(playerRef.get(), "onAdDisplayed", null);
        }
    }

    // Reports the player view found on screen, or else the stored ad object
    public final void attachPlayerView(Activity activity) {
        // Returns the first view found matching either class name.
        View playerView = ViewHierarchy.findFirstView(
                activity
                , new String[]{"androidx.media3.ui.PlayerView","android.view.SurfaceView"});
        // Falls back to the stored ad object; if that is gone too, nothing is dispatched.
        if(playerView == null) {
            if(playerRef != null && playerRef.get()!=null) {
                getEventDispatcher().dispatch(AdEvent.ON_AD_PLAYER_DATA_READY, playerRef.get());
            }
        }else {
            getEventDispatcher().dispatch(AdEvent.ON_AD_PLAYER_DATA_READY,playerView);
        }
    }

    @Override
    public void resetAdapter() {
        loadAdapter();
    }

    @Override
    public void onAdLoaded(Object adObject) {
        super.onAdLoaded(adObject);
        dispatchEvent(adObject, "onAdLoaded", this::onWebViewReady);
    }

    /**
     * Must be static because it is called in the super(...) arguments, before the instance exists.
     */
    public static WrapperConfig createConfig(AdPresenter adPresenter) {
        return new WrapperConfig(new WrapperConfigParams(adPresenter.getSdkContext(),
                adPresenter.getCoroutineScope(),AdSdk.CHARTBOOST
                ,ChartboostRewardedSettings.INSTANCE.create() ,AdFormat.REWARDED
                , adPresenter.getAdUnitInfo().getPlacementId(),
                adPresenter.getAdUnitInfo().getAdUnitId(), createMediaPlayer(adPresenter)
                ,null));
    }

    @Override
    public void createAdObject(Object realWrapper, AdInfo adInfo) {
        // If construction throws, the error is logged and extractor keeps its earlier value.
        try {
            extractor= new ChartboostRewardedExtractor(
                    realWrapper
                    , getAdConfig()
                    , adInfo
                    , null
                    , (AdStateListener) getPresenter().getStateListener(),getEventDispatcher());

        }catch (Exception e){
            ErrorLogger.log(e);
        }

    }
    @FunctionalInterface
    public interface RewardedWebViewCallback { Unit onWebViewReady(WebView webView);  }

    // Looks up the ad's web view; the callback receives it, or null if none was found
    public final void dispatchEvent(Object adObject, String eventName, RewardedWebViewCallback rewardedWebViewCallback){
        // Needs rewardedAdapter and extractor set; both are dereferenced without a null check.
        getViewLocator().locate(new ViewLocatorRequest(getPresenter().getCoroutineScope()
                , ReflectionKey.CHARTBOOST_REWARDED_WEBVIEW
                , adObject
                , rewardedAdapter.getConfig().getActualMd(extractor.getSourceKey(), AdFormat.REWARDED)
                , this.inspector
                , ChartboostRewardedAd.class
                , eventName
                , playerMonitor != null ? playerMonitor.getPlayerData() : null
                , rewardedWebViewCallback != null ? (webView) -> rewardedWebViewCallback.onWebViewReady((WebView) webView) : null));
    }

    public final Unit onWebViewReady(WebView webView) {
        // A found web view needs no report.
        if (webView != null) {
            return Unit.INSTANCE;
        }
        // Reports the ad as not verified, with reason AD_VALIDATED_ON_DISPLAY, when a reporter
        // exists.
        if (getPresenter().getAdReporter() != null) {
            getPresenter().getAdReporter().report(new AdReport(AdFormat.REWARDED, getPresenter().getAdUnitInfo().getAdUnitId()
                    , getPresenter().getAdUnitInfo().getAdObject(), AdSdk.CHARTBOOST, extractor != null ? extractor.getDetails(null) : null
                    , getPresenter().getAhListener(), DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY));
        }
        return Unit.INSTANCE;
    }

    @Override
    public void setAdObject(Object adObject) {
        // Recorded before the base class stores the object.
        playerRef = new WeakReference<>(adObject);
        super.setAdObject(adObject);
    }

    @Override
    public void release() {
        super.release();
        // Clears the weak reference after the base release.
        if(playerRef != null) {
            playerRef.clear();
            playerRef = null;
        }
    }
}
