/*
 * Stand-in for the mediation SDK's format-adapter base (outside code). The mediation SDK fills in
 * the network's data (advertCode, sdkVersion, networkName) when it builds a format adapter; the
 * adapter reports its ad through the callback* methods, which record the status and hand the event
 * to the listener the mediation SDK set.
 */
package com.drateno.mas.ad;

import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.mediation.Yodo1MasAdvert;

import org.json.JSONObject;

public abstract class Yodo1MasAdAdapterBase implements Yodo1MasAdvert {
    /** Receives a format adapter's events. */
    public interface AdListener {
        void onAdLoaded(JSONObject adRequestResult);

        void onAdError(Yodo1MasError error, String message, JSONObject adRequestResult);

        void onAdOpened();

        void onAdClicked();

        void onAdClosed();

        void onAdPayRevenue(double revenue, String currency, String precision);

        void onAdEarned();
    }

    protected final String TAG = getClass().getSimpleName();

    private final AdId adId;
    private AdListener listener;

    public Yodo1Mas.AdType adType;
    public String adSessionId;
    public String advertCode;
    public String sdkVersion;
    public String networkName;
    public Yodo1MasAdPriceType priceType = Yodo1MasAdPriceType.Mediation;
    public String adNetworkUnitId;
    public String adSource;
    public String adSourceUnitId;
    public String adCreativeId;
    public String placement;
    public String customData;
    public double revenue;
    /** Price per thousand impressions. */
    public double price;
    public String currency;
    public String revenuePrecision = "";

    public long adLoadStartTimeStamp;
    public JSONObject adRequestResult;
    public Yodo1MasError lastError;

    protected Yodo1MasAdAdapterBase(AdId adId) {
        this.adId = adId;
        this.adNetworkUnitId = adId == null ? null : adId.adId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public String getAdUnitId() {
        return adId == null ? null : adId.adId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public Yodo1MasAdPriceType getPriceType() {
        return priceType;
    }

    /** Networks report revenue in US dollars. */
    public void updateCurrencyFromAdvertCode() {
        currency = "USD";
    }

    public long getAdLoadDuration() {
        return adLoadStartTimeStamp > 0L ? System.currentTimeMillis() - adLoadStartTimeStamp : 0L;
    }

    /** Records the format's status (interstitialStatus, rewardStatus, ...). */
    protected abstract void setAdvertStatus(AdvertStatus status);

    protected void callbackLoad(JSONObject result) {
        adRequestResult = result;
        lastError = null;
        setAdvertStatus(AdvertStatus.LOADED);
        if (listener != null) listener.onAdLoaded(result);
    }

    /** A failed load or show; [source] is 0 when the network adapter reported it. */
    protected void callbackError(Yodo1MasError error, int source, String message, JSONObject result) {
        if (result != null) adRequestResult = result;
        lastError = error;
        setAdvertStatus(AdvertStatus.NONE);
        if (listener != null) listener.onAdError(error, message, result);
    }

    protected void callbackOpen() {
        setAdvertStatus(AdvertStatus.SHOWING);
        if (listener != null) listener.onAdOpened();
    }

    protected void callbackClick() {
        if (listener != null) listener.onAdClicked();
    }

    protected void callbackClose() {
        setAdvertStatus(AdvertStatus.NONE);
        if (listener != null) listener.onAdClosed();
    }

    protected void callbackPayRevenue() {
        if (listener != null) listener.onAdPayRevenue(revenue, currency, revenuePrecision);
    }

    protected void callbackEarned() {
        if (listener != null) listener.onAdEarned();
    }

    /** Drops the loaded ad. */
    public void destroy() {
        setAdvertStatus(AdvertStatus.NONE);
    }
}
