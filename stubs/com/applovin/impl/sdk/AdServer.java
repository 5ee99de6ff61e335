/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.impl.sdk;

import com.applovin.sdk.AppLovinErrorCodes;
import com.applovin.sdk.AppLovinSdk;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * The ad server side of the stand-in, answered on the device: an initialised SDK gets an ad for a
 * zone (or MAX ad unit) id of 16 hex digits, which is the form the network issues; any other id
 * has no campaign, so the answer is no fill.
 */
public final class AdServer {
    private static final Pattern ISSUED_ID = Pattern.compile("[0-9a-fA-F]{16}");
    private static final AtomicLong adIds = new AtomicLong();

    private AdServer() {}

    /** 0 when the request fills, else the error code of the answer. */
    public static int check(AppLovinSdk sdk, String zoneId) {
        if (sdk == null || !sdk.isInitialized()) return AppLovinErrorCodes.SDK_DISABLED;
        if (zoneId == null || !ISSUED_ID.matcher(zoneId).matches()) return AppLovinErrorCodes.NO_FILL;
        return 0;
    }

    public static long nextAdId() { return adIds.incrementAndGet(); }
}
