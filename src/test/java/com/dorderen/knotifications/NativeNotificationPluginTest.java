/*
 * Exercises the in-app banner from NativeNotificationPlugin on a real Robolectric activity. Each
 * test shows a notification, moves the main looper's clock forward with idle, and reads the banner
 * back as the newest child of the activity's content frame. The checks cover the banner's texts,
 * its size and top margin relative to the root view, and its removal once its duration runs out.
 * They also check that a newer banner removes the older one, on the same activity or on another.
 */
package com.dorderen.knotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeNotificationPluginTest {
    private Activity activity;
    private ViewGroup content;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    /**
     * The banner must be the last child added to the content frame; any view added after it would
     * be returned instead, and the tests' casts would fail.
     */
    private LinearLayout banner() {
        return (LinearLayout) content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * Advances the paused main looper's clock by the given time and runs whatever falls due, so
     * posted work and dismiss timers fire without real waiting.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void bannerShowsTextsAtItsPlaceAndGoesAfterTheDuration() {
        NativeNotificationPlugin.showNotification(activity, "Level up", "+50", 2000, 0.1f);
        // Gives posted work 300 ms to run before the banner's layout and translation are read.
        idle(300);
        LinearLayout banner = banner();
        assertEquals("Level up", ((TextView) banner.getChildAt(0)).getText().toString());
        assertEquals("+50", ((TextView) banner.getChildAt(1)).getText().toString());
        int width = content.getRootView().getWidth();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        // For a root 320 px wide, the width is (int)(320 * 0.25) = 80 and the height is (int)(80 *
        // 0.4) = 32; the height is taken from the already truncated width. The top margin is 10%
        // of the root height, which is 47 for a root 470 px high.
        assertEquals((int) (width * 0.25f), params.width);
        assertEquals((int) ((int) (width * 0.25f) * 0.4f), params.height);
        assertEquals((int) (content.getRootView().getHeight() * 0.1f), params.topMargin);
        assertEquals(0f, banner.getTranslationX(), 0f);
        assertSame(activity.getDrawable(R.drawable.knotif_background).getClass(), banner.getBackground().getClass());

        // With the earlier 300 ms, 2300 ms have now passed, which is beyond the 2000 ms duration,
        // so the banner has been detached.
        idle(2000);
        assertNull(banner.getParent());
    }

    @Test
    public void secondNotificationReplacesTheFirstAndOutlivesItsTimer() {
        int before = content.getChildCount();
        NativeNotificationPlugin.showNotification(activity, "first", 1000);
        idle(500);
        LinearLayout first = banner();
        // The second call arrives 500 ms into the first banner's 1000 ms.
        NativeNotificationPlugin.showNotification(activity, "second", 3000);
        idle(600);
        assertNull(first.getParent());
        LinearLayout second = banner();
        assertEquals("second", ((TextView) second.getChildAt(0)).getText().toString());
        assertEquals(1, second.getChildCount());   // no subtitle row without a subtitle
        // One child more than at the start shows the first banner was taken out rather than
        // stacked under the second.
        assertEquals(before + 1, content.getChildCount());
        idle(1000);   // the first banner's timer has fired by now: the second stays
        assertSame(content, second.getParent());
    }

    @Test
    public void bannerLeavesItsOwnActivityWhenAnotherActivityShowsOne() {
        NativeNotificationPlugin.showNotification(activity, "first", 3000);
        idle(400);
        LinearLayout first = banner();
        // A second activity with its own content frame; showing a banner there still detaches the
        // banner held on the first activity.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        NativeNotificationPlugin.showNotification(other, "second", 3000);
        idle(400);
        assertNull(first.getParent());
    }
}
