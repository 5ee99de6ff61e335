/*
 * Stand-in for the mediation SDK's settings holder (outside code): the privacy flags, test mode and
 * user id the app gave the mediation SDK, read by the network adapters.
 */
package com.drateno.mas.helper;

public final class Yodo1MasHelper {
    private static final Yodo1MasHelper INSTANCE = new Yodo1MasHelper();

    private volatile boolean testMode;
    private volatile boolean testDevice;
    private volatile boolean ccpaDoNotSell;
    private volatile boolean coppaAgeRestricted;
    private volatile boolean gdprUserConsent;
    private volatile String userIdentifier;

    private Yodo1MasHelper() {}

    public static Yodo1MasHelper getInstance() {
        return INSTANCE;
    }

    public boolean isTestMode() { return testMode; }

    public void setTestMode(boolean value) { testMode = value; }

    public boolean isTestDevice() { return testDevice; }

    public void setTestDevice(boolean value) { testDevice = value; }

    public boolean isCCPADoNotSell() { return ccpaDoNotSell; }

    public void setCCPADoNotSell(boolean value) { ccpaDoNotSell = value; }

    public boolean isCOPPAAgeRestricted() { return coppaAgeRestricted; }

    public void setCOPPAAgeRestricted(boolean value) { coppaAgeRestricted = value; }

    public boolean isGDPRUserConsent() { return gdprUserConsent; }

    public void setGDPRUserConsent(boolean value) { gdprUserConsent = value; }

    public String getUserIdentifier() { return userIdentifier; }

    public void setUserIdentifier(String value) { userIdentifier = value; }
}
