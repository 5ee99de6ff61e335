/* Stand-in for the mediation SDK's ad-request tracking helper (outside code): builds the record of one ad request. */
package com.drateno.mas.utils;

import com.drateno.mas.Yodo1Mas;

import org.json.JSONException;
import org.json.JSONObject;

public final class Yodo1MasAdRequestTrackUtil {
    private Yodo1MasAdRequestTrackUtil() {}

    public static JSONObject getMediationAdRequestResult(Yodo1Mas.AdType adType, String advertCode, String adSource,
                                                         String adUnitId, boolean success, long durationMs,
                                                         Object extra, String errorMsg) {
        JSONObject result = new JSONObject();
        try {
            result.put("adType", adType == null ? null : adType.getName());
            result.put("advertCode", advertCode);
            result.put("adSource", adSource);
            result.put("adUnitId", adUnitId);
            result.put("success", success);
            result.put("duration", durationMs);
            result.put("extra", extra);
            result.put("errorMsg", errorMsg);
        } catch (JSONException ignored) {
            // put only rejects non-finite numbers, and none are passed
        }
        return result;
    }
}
