/*
 * Collects the fields of one ad's lifecycle in a single mutable holder and turns them into
 * analytics events. Fields are filled either in bulk by syncFromAdapter or one at a time through
 * the setters, and they keep their values until overwritten or reset. Each track method builds the
 * shared base properties from the current state, adds its own event flags and passes the JSON to
 * Yodo1MasDataAnalytics.trackEvent. markAdOpened, markClicked and markRewardGranted record state
 * that only trackClosed reads, so markAdOpened must run before trackClosed for a non-zero view
 * duration.
 */
package com.drateno.mas.analytics;

import android.text.TextUtils;

import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.ad.Yodo1MasAdAdapterBase;
import com.drateno.mas.ad.Yodo1MasAdPriceType;

import org.json.JSONObject;

/**
 * 广告生命周期状态仓库。
 * <p>
 * 保存广告生命周期中的字段，并在 show/impression/reward/closed
 * 事件出现时拼装最终埋点 properties。
 * </p>
 */
public class Yodo1MasAdLifecycleProperties {

    private String adType;
    private String adSessionId;
    private String adMediation;
    private String adMediationUnitId;
    private String adNetwork;
    private String adNetworkVersion;
    private String adNetworkName;
    private String adNetworkUnitId;
    private String adSource;
    private String adSourceUnitId;
    private String adCreativeId;
    private String adPlacement;
    private String customData;
    private String adResult;
    private String adErrorCode;
    private String adErrorMessage;

    /**
     * Boxed so that null can mean "never set". buildBaseProperties writes revenue, precision and
     * currency only when this is non-null, so a revenue of 0.0 that was explicitly set is still
     * sent.
     */
    private Double revenue;
    private String revenuePrecision;
    private String currency;

    /**
     * Sent on show, impression and reward events. It is a primitive, so false is written too;
     * putIfNotNull only skips null.
     */
    private boolean revenueReport;
    /**
     * Wall-clock millis from markAdOpened. 0 means the ad was never marked opened, and trackClosed
     * then reports a duration of 0.
     */
    private long adOpenTime;
    private boolean wasClicked;
    private boolean rewardGranted;

    public Yodo1MasAdLifecycleProperties() {
        // The constructor calls reset, so a new instance and a reset one start from the same
        // state.
        reset();
    }

    public void reset() {
        adType = null;
        adSessionId = null;
        adMediation = null;
        adMediationUnitId = null;
        adNetwork = null;
        adNetworkVersion = null;
        adNetworkName = null;
        adNetworkUnitId = null;
        adSource = null;
        adSourceUnitId = null;
        adCreativeId = null;
        adPlacement = null;
        customData = null;
        adResult = null;
        adErrorCode = null;
        adErrorMessage = null;
        revenue = null;
        revenuePrecision = null;
        currency = null;
        revenueReport = false;
        adOpenTime = 0L;
        wasClicked = false;
        rewardGranted = false;
    }

    /**
     * A null adapter leaves every field untouched. Otherwise most fields are overwritten even when
     * the adapter holds null. The fields derived from adType keep their previous values when
     * adapter.adType is null.
     */
    public void syncFromAdapter(Yodo1MasAdAdapterBase adapter) {
        if (adapter == null) {
            return;
        }
        if (adapter.adType != null) {
            adType = adapter.adType.getName();
        }
        adSessionId = adapter.adSessionId;
        adNetwork = adapter.advertCode;
        adNetworkVersion = adapter.sdkVersion;
        adNetworkName = adapter.getNetworkName();
        // The source unit id wins when it is non-empty. For example, adSourceUnitId "s1" sets both
        // fields to "s1". If it is "" and adNetworkUnitId is "u1", this field becomes "u1" and
        // adSourceUnitId stays "".
        adNetworkUnitId = TextUtils.isEmpty(adapter.adSourceUnitId) ? adapter.adNetworkUnitId : adapter.adSourceUnitId;
        adSourceUnitId = adapter.adSourceUnitId;
        // An empty id is stored as null, so buildBaseProperties leaves the key out instead of
        // sending "".
        adCreativeId = TextUtils.isEmpty(adapter.adCreativeId) ? null : adapter.adCreativeId;
        // In mediation mode the adapter's advert code becomes `adMediation`. Otherwise the
        // mediation is "DRATENO" and the mediation unit id is cleared, while `adSource` keeps
        // whatever value it already had.
        if (adapter.getPriceType() == Yodo1MasAdPriceType.Mediation) {
            adMediation = adapter.advertCode;
            adSource = TextUtils.isEmpty(adapter.adSource) ? null : adapter.adSource;
            adMediationUnitId = adapter.getAdUnitId();
        } else {
            adMediation = "DRATENO";
            adMediationUnitId = null;
        }
        if (adapter.adType != null) {
            // A custom placement such as "level_end" is kept. An empty placement or the literal
            // "default" falls back to the ad type's default placement.
            adPlacement = !TextUtils.isEmpty(adapter.placement) && !"default".equals(adapter.placement)
                    ? adapter.placement
                    : adapter.adType.getDefaultPlacement();
        }
        customData = adapter.customData;
        if (adapter.adType != null) {
            // This is refreshed only when the ad type is known. Otherwise the flag from an earlier
            // sync or setter stays in place.
            revenueReport = Yodo1MasDataAnalytics.getRevenueReportByAdType(adapter.adType);
        }
    }

    public void setAdType(String value) {
        adType = value;
    }

    public void setAdSessionId(String value) {
        adSessionId = value;
    }

    public void setAdMediation(String value) {
        adMediation = value;
    }

    public void setAdMediationUnitId(String value) {
        adMediationUnitId = value;
    }

    public void setAdNetwork(String value) {
        adNetwork = value;
    }

    public void setAdNetworkVersion(String value) {
        adNetworkVersion = value;
    }

    public void setAdNetworkName(String value) {
        adNetworkName = value;
    }

    public void setAdNetworkUnitId(String value) {
        adNetworkUnitId = value;
    }

    public void setAdSource(String value) {
        adSource = value;
    }

    public void setAdSourceUnitId(String value) {
        adSourceUnitId = value;
    }

    public void setAdCreativeId(String value) {
        adCreativeId = value;
    }

    public void setAdPlacement(String value) {
        adPlacement = value;
    }

    public void setCustomData(String value) {
        customData = value;
    }

    public void setAdResult(String value) {
        adResult = value;
    }

    public void setAdErrorCode(String value) {
        adErrorCode = value;
    }

    public void setAdErrorMessage(String value) {
        adErrorMessage = value;
    }

    /**
     * 设置广告原始收益。只有设置了 revenue 时才写入收益相关字段；
     * precision 标签不会单独触发收益字段发送。
     *
     * @param value 广告原始收益
     */
    public void setRevenue(double value) {
        revenue = value;
    }

    public void setRevenuePrecision(String value) {
        revenuePrecision = value;
    }

    public void setCurrency(String value) {
        currency = value;
    }

    public void setRevenueReport(boolean value) {
        revenueReport = value;
    }

    /**
     * Calling this again restarts the timing that trackClosed measures.
     */
    public void markAdOpened() {
        adOpenTime = System.currentTimeMillis();
    }

    public void markClicked() {
        wasClicked = true;
    }

    public void markRewardGranted() {
        rewardGranted = true;
    }

    public void trackShow() {
        JSONObject properties = buildBaseProperties();
        putIfNotNull(properties, "revenueReport", revenueReport);
        Yodo1MasDataAnalytics.trackEvent("adShow", properties);
    }

    /**
     * The adClose key is added only when the flag is true. When false, the key is absent rather
     * than set to false.
     */
    public void trackImpression(boolean adClose) {
        JSONObject properties = buildBaseProperties();
        putIfNotNull(properties, "revenueReport", revenueReport);
        if (adClose) {
            putIfNotNull(properties, "adClose", true);
        }
        Yodo1MasDataAnalytics.trackEvent("adImpression", properties);
    }

    public void trackRewardEarned() {
        JSONObject properties = buildBaseProperties();
        // adComplete is always true for this event, because the event is only fired once a reward
        // is earned.
        putIfNotNull(properties, "adComplete", true);
        putIfNotNull(properties, "revenueReport", revenueReport);
        Yodo1MasDataAnalytics.trackEvent("adRewardEarned", properties);
    }

    public void trackClosed() {
        // Example: opened at 1000 and closed at 3500 gives viewDurationMs 2500. Without
        // markAdOpened the duration is 0.
        long adDuration = adOpenTime > 0L ? System.currentTimeMillis() - adOpenTime : 0L;
        JSONObject properties = buildBaseProperties();
        // Unlike the other three events, adClosed carries no revenueReport flag.
        putIfNotNull(properties, "viewDurationMs", adDuration);
        putIfNotNull(properties, "wasClicked", wasClicked);
        putIfNotNull(properties, "isRewarded", rewardGranted);
        Yodo1MasDataAnalytics.trackEvent("adClosed", properties);
    }

    /**
     * 构建广告生命周期事件公共字段。值为 null 的字段不会写入 properties。
     */
    private JSONObject buildBaseProperties() {
        // The id fields use putIfNotNull, so an empty string is still sent. The result and error
        // fields use putIfNotBlank, so an empty string is dropped for them.
        JSONObject properties = new JSONObject();
        putIfNotNull(properties, "adType", adType);
        putIfNotNull(properties, "adSessionId", adSessionId);
        putIfNotNull(properties, "adMediation", adMediation);
        putIfNotNull(properties, "adMediationUnitId", adMediationUnitId);
        putIfNotNull(properties, "adNetwork", adNetwork);
        putIfNotNull(properties, "adNetworkVersion", adNetworkVersion);
        putIfNotNull(properties, "adNetworkName", adNetworkName);
        putIfNotNull(properties, "adNetworkUnitId", adNetworkUnitId);
        putIfNotNull(properties, "adSource", adSource);
        putIfNotNull(properties, "adSourceUnitId", adSourceUnitId);
        putIfNotNull(properties, "adCreativeId", adCreativeId);
        putIfNotNull(properties, "adPlacement", adPlacement);
        putIfNotNull(properties, "customData", customData);
        putIfNotBlank(properties, "adResult", adResult);
        putIfNotBlank(properties, "adErrorCode", adErrorCode);
        putIfNotBlank(properties, "adErrorMessage", adErrorMessage);
        if (revenue != null) {
            putIfNotNull(properties, "revenue", revenue);
            putIfNotBlank(properties, "revenuePrecision", revenuePrecision);
            putIfNotBlank(properties, "currency", currency);
        }
        return properties;
    }

    private static void putIfNotBlank(JSONObject obj, String key, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        putIfNotNull(obj, key, value);
    }

    /**
     * On Android, JSONObject.put throws JSONException for a NaN or infinite Double. The catch
     * drops such a value silently, and the event is still tracked without that key.
     */
    private static void putIfNotNull(JSONObject obj, String key, Object value) {
        if (key == null || value == null) {
            return;
        }
        try {
            obj.put(key, value);
        } catch (Exception ignored) {
        }
    }

    public String getAdType() {
        return adType;
    }

    public String getAdSessionId() {
        return adSessionId;
    }

    public Double getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAdNetworkName() {
        return adNetworkName;
    }

    public boolean isRewardGranted() {
        return rewardGranted;
    }
}
