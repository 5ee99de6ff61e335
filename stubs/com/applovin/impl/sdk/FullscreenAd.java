/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.impl.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A fullscreen video ad shown over an activity: displayed when it appears, clicked on a tap of the
 * ad, playback ended when the video has run its length (or the user closes it first), hidden when
 * the user closes it.
 */
public final class FullscreenAd {
    /** Length of the stand-in's video creatives. */
    public static final long VIDEO_MILLIS = 5_000;

    public interface Events {
        void displayed();
        void clicked();
        void playbackEnded(double percentViewed, boolean fullyWatched);
        void hidden();
    }

    private FullscreenAd() {}

    /** False when there is no activity to show on. */
    public static boolean show(Activity activity, String label, Events events) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return false;
        Handler handler = new Handler(Looper.getMainLooper());
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView ad = new TextView(activity);
        ad.setText(label);
        ad.setContentDescription("ad");
        ad.setOnClickListener(v -> events.clicked());
        Button close = new Button(activity);
        close.setText("Close");
        close.setContentDescription("close");
        close.setOnClickListener(v -> dialog.dismiss());
        layout.addView(ad);
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setCancelable(true);

        long[] startedAt = {0};
        boolean[] ended = {false};
        Runnable end = () -> {
            if (ended[0]) return;
            ended[0] = true;
            events.playbackEnded(100.0, true);
        };
        dialog.setOnShowListener(d -> {
            startedAt[0] = SystemClock.uptimeMillis();
            events.displayed();
            handler.postDelayed(end, VIDEO_MILLIS);
        });
        dialog.setOnDismissListener(d -> {
            handler.removeCallbacks(end);
            if (!ended[0]) {
                ended[0] = true;
                double watched = Math.min(100.0, (SystemClock.uptimeMillis() - startedAt[0]) * 100.0 / VIDEO_MILLIS);
                events.playbackEnded(watched, false);
            }
            events.hidden();
        });
        dialog.show();
        return true;
    }
}
