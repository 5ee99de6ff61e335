/*
 * Holds static helpers for the reward adapter: dispatch to the main thread, conversion of SDK ad
 * info into an internal record, and mapping of SDK enums to string codes for logs and errors.
 * applyAdInfo copies a converted record into a base adapter's source, unit, revenue, price,
 * currency and precision fields. resetAdInfo clears revenue, price and precision after a failure
 * or a close. The adapter calls toAdInfo and then applyAdInfo on load, show and revenue events.
 */
package com.drateno.mas.mediation.elvelin;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elvelin.sirius.api.AdImpressionValue;
import com.elvelin.sirius.api.AdInfo;
import com.elvelin.sirius.api.LoadError;
import com.elvelin.sirius.api.ShowError;
import com.elvelin.sirius.api.ValuationMethod;
import com.drateno.mas.ad.Yodo1MasAdAdapterBase;

import java.math.BigDecimal;

final class Yodo1MasAurion11Util {

    /**
     * Bound to the main looper when the class loads; posted runnables run later on the main
     * thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private Yodo1MasAurion11Util() {
    }

    static void runOnMainThread(Runnable runnable) {
        // Already on the main thread the runnable runs at once, before this returns; otherwise it
        // is only queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }

    /**
     * With no impression value, revenue stays 0.0, currency null and precision "". A missing
     * amount also leaves revenue at 0.0. A BigDecimal amount such as 0.0025 is converted to a
     * double.
     */
    static Yodo1MasAurion11AdInfo toAdInfo(String advertCode, AdInfo adInfo) {
        double revenue = 0.0d;
        String currency = null;
        String precision = "";

        AdImpressionValue adImpressionValue = adInfo.getAdImpressionValue();
        if (adImpressionValue != null) {
            BigDecimal revenueDecimal = adImpressionValue.getValue();
            if (revenueDecimal != null) {
                revenue = revenueDecimal.doubleValue();
            }
            currency = adImpressionValue.getCurrency();
            precision = mapPrecision(adImpressionValue.getValuationMethod());
        }

        return new Yodo1MasAurion11AdInfo(
                advertCode,
                adInfo.getPartner(),
                adInfo.getSdkAdapter(),
                adInfo.getAdNetworkName(),
                revenue,
                currency,
                precision
        );
    }

    /**
     * Builds a log string from three identifying fields, not the revenue amount; the partner value
     * is labelled adCallId, and null fields print as "null".
     */
    static String formatAdImpressionValue(AdInfo adInfo) {
        String adCallId = adInfo.getPartner();
        String sdkAdapter = adInfo.getSdkAdapter();
        String adNetworkName = adInfo.getAdNetworkName();
        StringBuilder builder = new StringBuilder();
        builder.append("adCallId=").append(adCallId == null ? "null" : adCallId);
        builder.append(", sdkAdapter=").append(sdkAdapter == null ? "null" : sdkAdapter);
        builder.append(", adNetworkName=").append(adNetworkName == null ? "null" : adNetworkName);
        return builder.toString();
    }

    static void applyAdInfo(Yodo1MasAdAdapterBase adapter, Yodo1MasAurion11AdInfo adInfo) {
        adapter.adSource = adInfo.adNetworkName;
        adapter.adSourceUnitId = adInfo.adCallId;
        // Revenue is taken per impression, and price scales it below; for example, revenue 0.0025
        // gives a price of 2.5.
        adapter.revenue = adInfo.revenue;
        // price per thousand impressions
        adapter.price = adInfo.revenue * 1000.0d;
        // A null or empty currency keeps whatever currency the adapter already holds.
        if (!TextUtils.isEmpty(adInfo.currency)) {
            adapter.currency = adInfo.currency;
        }
        adapter.revenuePrecision = adInfo.precision;
    }

    static void resetAdInfo(Yodo1MasAdAdapterBase adapter) {
        adapter.price = 0;
        adapter.revenue = 0;
        // Currency is set back through the base class rather than blanked; adSource and
        // adSourceUnitId are left as they were.
        adapter.updateCurrencyFromAdvertCode();
        adapter.revenuePrecision = "";
    }

    /**
     * Null and any value not listed below map to an empty string.
     */
    static String mapPrecision(ValuationMethod method) {
        if (method == null) {
            return "";
        }
        switch (method) {
            case PRECISE:
                return "exact";
            case ESTIMATED:
                return "estimated";
            case PROVIDED:
                return "publisher_defined";
            default:
                return "";
        }
    }

    static String mapLoadError(LoadError error) {
        // Any constant not listed below is reported as "Other".
        switch (error) {
            case WRONG_APP_KEY:
                return "WrongAppKey";
            case MISSING_CONFIG:
                return "MissingConfig";
            case MISSING_SELECTORS:
                return "MissingSelectors";
            case MISSING_ADAPTERS:
                return "MissingAdapters";
            case NO_NETWORK:
                return "NoNetwork";
            case CONFIG_PARSE_FAILED:
                return "ConfigParseFailed";
            case INVALID_HOST_URL:
                return "InvalidHostUrl";
            case INVALID_CONFIG:
                return "InvalidConfig";
            case TIMEOUT:
                return "Timeout";
            case NETWORK:
                return "Network";
            case INTERRUPTED:
                return "Interrupted";
            case INVALID_AD_UNIT:
                return "InvalidAdUnit";
            case NO_FILL:
                return "NoFill";
            default:
                return "Other";
        }
    }

    static String mapShowError(ShowError error) {
        // Only two show errors have their own codes; every other value becomes "Other".
        switch (error) {
            case AD_NOT_READY:
                return "AdNotReady";
            case AD_EXPIRED:
                return "AdExpired";
            default:
                return "Other";
        }
    }
}
