/* Stand-in for the Open Measurement SDK (outside code, no registry serves it): only the members the renderer calls. */
package com.iab.omid.library.aurion11;

import android.content.Context;

public final class Omid {
    private static final String VERSION = "1.0.0-Elvelin";
    private static volatile boolean active;

    private Omid() {}

    public static String getVersion() { return VERSION; }

    public static boolean isActive() { return active; }

    /** Returns true once the SDK is active. */
    public static boolean activate(Context context) {
        if (context == null) throw new IllegalArgumentException("Application Context cannot be null");
        active = true;
        return true;
    }
}
