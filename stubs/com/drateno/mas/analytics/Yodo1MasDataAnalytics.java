/*
 * Stand-in for the mediation SDK's analytics (outside code): which ad types report revenue, and the
 * events tracked, handed to the listener the app set.
 */
package com.drateno.mas.analytics;

import com.drateno.mas.Yodo1Mas;

import org.json.JSONObject;

import java.util.EnumSet;
import java.util.Set;

public final class Yodo1MasDataAnalytics {
    public interface EventListener {
        void onEvent(String eventName, JSONObject properties);
    }

    private static final Set<Yodo1Mas.AdType> REVENUE_REPORT_TYPES = EnumSet.noneOf(Yodo1Mas.AdType.class);
    private static volatile EventListener listener;

    private Yodo1MasDataAnalytics() {}

    public static synchronized void setRevenueReport(Yodo1Mas.AdType adType, boolean report) {
        if (report) REVENUE_REPORT_TYPES.add(adType);
        else REVENUE_REPORT_TYPES.remove(adType);
    }

    public static synchronized boolean getRevenueReportByAdType(Yodo1Mas.AdType adType) {
        return REVENUE_REPORT_TYPES.contains(adType);
    }

    public static void setEventListener(EventListener eventListener) {
        listener = eventListener;
    }

    public static void trackEvent(String eventName, JSONObject properties) {
        EventListener current = listener;
        if (current != null) current.onEvent(eventName, properties);
    }
}
