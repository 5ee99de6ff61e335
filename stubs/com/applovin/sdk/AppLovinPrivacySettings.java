/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.sdk;

import android.content.Context;

/** The user's consent and do-not-sell choice, kept for the ad requests of this process. */
public final class AppLovinPrivacySettings {
    private static volatile Boolean hasUserConsent;
    private static volatile Boolean doNotSell;

    private AppLovinPrivacySettings() {}

    public static void setHasUserConsent(boolean consent, Context context) { hasUserConsent = consent; }

    public static boolean hasUserConsent(Context context) { return hasUserConsent != null && hasUserConsent; }

    public static boolean isUserConsentSet(Context context) { return hasUserConsent != null; }

    public static void setDoNotSell(boolean value, Context context) { doNotSell = value; }

    public static boolean isDoNotSell(Context context) { return doNotSell != null && doNotSell; }

    public static boolean isDoNotSellSet(Context context) { return doNotSell != null; }
}
