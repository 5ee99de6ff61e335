/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.sdk;

/** An ad the SDK served for a zone. */
public final class AppLovinAd {
    private final long adIdNumber;
    private final String zoneId;
    private final AppLovinAdSize size;

    public AppLovinAd(long adIdNumber, String zoneId, AppLovinAdSize size) {
        this.adIdNumber = adIdNumber;
        this.zoneId = zoneId;
        this.size = size;
    }

    public long getAdIdNumber() { return adIdNumber; }

    @Override public String toString() { return "AppLovinAd#" + adIdNumber + " (" + zoneId + ", " + size + ")"; }
}
