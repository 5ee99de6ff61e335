/* Stand-in for the mediation SDK's logger (outside code): writes to the Android log. */
package com.drateno.mas;

import android.util.Log;

public final class Yodo1MasLog {
    private Yodo1MasLog() {}

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
