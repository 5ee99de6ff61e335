/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.mediation;

public final class MaxErrorCode {
    private MaxErrorCode() {}

    public static final int NO_FILL = 204;
    public static final int AD_LOAD_FAILED = -5001;
    public static final int NETWORK_TIMEOUT = -1001;
    public static final int FULLSCREEN_AD_ALREADY_SHOWING = -23;
    public static final int FULLSCREEN_AD_NOT_READY = -24;
    public static final int NO_ACTIVITY = -5601;
    public static final int SDK_NOT_INITIALIZED = -22;
}
