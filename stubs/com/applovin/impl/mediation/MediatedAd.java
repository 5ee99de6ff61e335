/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.impl.mediation;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxErrorCode;
import com.applovin.sdk.AppLovinErrorCodes;
import com.applovin.sdk.AppLovinSdkUtils;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An ad the mediation auction won for an ad unit, and the errors it answers with. The stand-in's
 * one network pays a fixed price per impression for each format.
 */
public final class MediatedAd implements MaxAd {
    private static final AtomicLong creativeIds = new AtomicLong();

    private final MaxAdFormat format;
    private final String adUnitId;
    private final String creativeId;

    public MediatedAd(MaxAdFormat format, String adUnitId) {
        this.format = format;
        this.adUnitId = adUnitId;
        this.creativeId = "crid-" + creativeIds.incrementAndGet();
    }

    @Override public MaxAdFormat getFormat() { return format; }
    @Override public AppLovinSdkUtils.Size getSize() { return format.getSize(); }
    @Override public String getNetworkName() { return "AppLovin"; }
    @Override public String getNetworkPlacement() { return adUnitId; }
    @Override public String getPlacement() { return null; }
    @Override public String getCreativeId() { return creativeId; }
    @Override public String getAdReviewCreativeId() { return creativeId; }
    @Override public double getRevenue() {
        if (format == MaxAdFormat.BANNER) return 0.0005;
        if (format == MaxAdFormat.REWARDED) return 0.012;
        return 0.006;
    }
    @Override public String getRevenuePrecision() { return "estimated"; }
    @Override public String getDspName() { return null; }
    @Override public String getDspId() { return null; }

    @Override public String toString() { return format + " ad " + creativeId + " of " + adUnitId; }

    /** The load error for an ad server answer code (see AdServer.check). */
    public static MaxError loadError(int serverCode) {
        if (serverCode == AppLovinErrorCodes.NO_FILL) return error(MaxErrorCode.NO_FILL, "No fill");
        if (serverCode == AppLovinErrorCodes.SDK_DISABLED) return error(MaxErrorCode.SDK_NOT_INITIALIZED, "SDK not initialized");
        return error(MaxErrorCode.AD_LOAD_FAILED, "Ad load failed: " + serverCode);
    }

    public static MaxError error(int code, String message) {
        return new MaxError() {
            @Override public int getCode() { return code; }
            @Override public String getMessage() { return message; }
            @Override public int getMediatedNetworkErrorCode() { return code; }
            @Override public String getMediatedNetworkErrorMessage() { return message; }
            @Override public String toString() { return "MaxError(" + code + ", " + message + ")"; }
        };
    }
}
