/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.sdk;

public final class AppLovinErrorCodes {
    private AppLovinErrorCodes() {}

    public static final int NO_FILL = 204;
    public static final int SDK_DISABLED = -22;
    public static final int FETCH_AD_TIMEOUT = -1001;
    public static final int INCENTIVIZED_USER_CLOSED_VIDEO = -600;
}
