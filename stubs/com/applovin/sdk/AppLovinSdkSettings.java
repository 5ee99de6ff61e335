/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppLovinSdkSettings {
    private volatile boolean verboseLogging;
    private volatile boolean creativeDebuggerEnabled;
    private final Map<String, String> extraParameters = new ConcurrentHashMap<>();

    public void setVerboseLogging(boolean enabled) { verboseLogging = enabled; }

    public void setCreativeDebuggerEnabled(boolean enabled) { creativeDebuggerEnabled = enabled; }

    public boolean isCreativeDebuggerEnabled() { return creativeDebuggerEnabled; }

    public void setExtraParameter(String key, String value) {
        if (key == null) return;
        if (value == null) extraParameters.remove(key); else extraParameters.put(key, value);
    }
}
