/*
 * Wraps one network's interstitial for the verification engine. The constructor builds a config
 * from the presenter, fetches the adapter for this format from the registry, then runs setup, in
 * that order. Load and display both go through dispatchEvent, which asks the view locator to find
 * the ad's web view. Only the load event passes onWebViewReady, which files a report when no web
 * view was found. clearCache also drops this ad unit's entry from the shared analysis registry.
 */
package adsdk.internal.wrappers;

import android.app.Activity;
import android.webkit.WebView;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.adapter.VerificationStatus;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;

import java.util.Map;

import kotlin.Unit;

public class InMobiInterstitialAd extends AdNetworkWrapper {

    /**
     * Null when the registry has no adapter for this format; dispatchEvent then does nothing. The
     * cast throws if the registered adapter is of another type.
     */
    public InMobiInterstitialAdapter adapter;

    public InMobiInterstitialAd(AdPresenter adPresenter) {
        super(adPresenter, createConfig(adPresenter), false);
        // The adapter is fetched before setup runs.
        loadAdapter();
        setup(adPresenter.getAd() ,adPresenter.getAdUnitInfo() ,null,null);
    }

    public final void loadAdapter() {
        adapter = (InMobiInterstitialAdapter) AdapterRegistry.getInstance().getAdapter(AdSdk.INMOBI
                , AdFormat.INTERSTITIAL);
    }

    /**
     * Must be static because the constructor calls it inside the super(...) arguments, before the
     * instance exists.
     */
    private static WrapperConfig createConfig(AdPresenter adPrsenter){
        return new WrapperConfig(new WrapperConfigParams(adPrsenter.getSdkContext()
                , adPrsenter.getCoroutineScope()
                , AdSdk.INMOBI
                , InMobiInterstitialSettings.INSTANCE.create()
                , AdFormat.INTERSTITIAL
                , adPrsenter.getAdUnitInfo().getPlacementId()
                , adPrsenter.getAdUnitInfo().getAdUnitId()
                , new NoOpPlayerHandler()
                , null
        )) ;
    }

    @Override
    public void createAdObject(Object realWrapper, AdInfo adInfo) {
        // Sets the inherited extractor, which dispatchEvent and onWebViewReady read later.
        extractor = new InMobiInterstitialExtractor(realWrapper
                , getAdConfig()
                , adInfo
                , getEventDispatcher()
                , (AdStateListener) getPresenter().getStateListener());
    }

    @Override
    public void resetAdapter() {
        // Fetches the adapter from the registry again.
        loadAdapter();
    }

    @Override
    public void onDisplayed(Activity activity) {
        super.onDisplayed(activity);
        // Passes no callback, so a missing web view at display time files no report.
        dispatchEvent(activity, "onAdDisplayed", null);
    }

    @Override
    public VerificationStatus getVerificationStatus() {
        // Always returns the same status, whatever the ad's state.
        return VerificationStatus.WAIT_FOR_DIAGNOSING;
    }

    @Override
    public void clearCache(){
        super.clearCache();
        Map<String, Object> map = AdAnalysis.registry.getEntries();
        // Removes the entry stored under this ad unit's cache key; a null map is skipped.
        if (map != null) map.remove(getPresenter().getAdUnitInfo().getCacheKey());
    }

    @Override
    public void onAdLoaded(Object adObject) {
        super.onAdLoaded(adObject);
        dispatchEvent(adObject, "onAdLoaded", this::onWebViewReady);
    }

    @FunctionalInterface
    public interface InterstitialWebViewCallback { Unit onWebViewReady(WebView webView);  }

    // Looks up the ad's web view; the callback receives it, or null if none was found
    public final void dispatchEvent(Object adObject, String eventName, InterstitialWebViewCallback interstitialWebViewCallback){
        // Returns quietly when there is no ad object or no adapter yet.
        if(adObject == null || adapter== null) {
            return;
        }
        // The request carries the network's web-view reflection key, the adapter's metadata for
        // the extractor's source key, and player data when a monitor exists. extractor must
        // already be set. The callback is wrapped so the located object is cast to WebView.
        getViewLocator().locate(new ViewLocatorRequest(getPresenter().getCoroutineScope()
                , ReflectionKey.INMOBI_INTERSTITIAL_WEBVIEW
                , adObject
                , adapter.getConfig().getActualMd(extractor.getSourceKey(), AdFormat.INTERSTITIAL)
                , this.inspector
                , InMobiInterstitialAd.class
                , eventName
                , playerMonitor != null ? playerMonitor.getPlayerData() : null
                , interstitialWebViewCallback != null ? (webView) -> interstitialWebViewCallback.onWebViewReady((WebView) webView) : null));
    }

    public final Unit onWebViewReady(WebView webView) {
        // Reports only when no web view was found and a reporter exists. Details are null if no
        // extractor was created. Returns Unit so it can serve as a Kotlin function.
        if (webView == null && getPresenter().getAdReporter() != null) {
            getPresenter().getAdReporter().report(new AdReport(AdFormat.INTERSTITIAL, getPresenter().getAdUnitInfo().getAdUnitId()
                    , getPresenter().getAdUnitInfo().getAdObject(), AdSdk.INMOBI, extractor != null ? extractor.getDetails(null) :null
                    , getPresenter().getAhListener(), DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY));
        }
        return Unit.INSTANCE;
    }
}
