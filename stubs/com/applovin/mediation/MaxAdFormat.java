/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.mediation;

import android.content.Context;
import com.applovin.sdk.AppLovinSdkUtils;

public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", new AppLovinSdkUtils.Size(320, 50));
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER", new AppLovinSdkUtils.Size(-1, -1));
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED", new AppLovinSdkUtils.Size(-1, -1));

    private static final int ADAPTIVE_MIN_HEIGHT = 50;
    private static final int ADAPTIVE_MAX_HEIGHT = 90;

    private final String label;
    private final AppLovinSdkUtils.Size size;

    private MaxAdFormat(String label, AppLovinSdkUtils.Size size) {
        this.label = label;
        this.size = size;
    }

    public AppLovinSdkUtils.Size getSize() { return size; }

    /** The adaptive banner size for the full screen width. */
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return getAdaptiveSize(Math.round(metrics.widthPixels / metrics.density), context);
    }

    /** The adaptive banner size for a width in dp: the height grows with the width, 50 to 90 dp. */
    public AppLovinSdkUtils.Size getAdaptiveSize(int widthDp, Context context) {
        if (this != BANNER) return size;
        int height = Math.max(ADAPTIVE_MIN_HEIGHT, Math.min(ADAPTIVE_MAX_HEIGHT, Math.round(widthDp * 50f / 320f)));
        return new AppLovinSdkUtils.Size(widthDp, height);
    }

    @Override public String toString() { return label; }
}
