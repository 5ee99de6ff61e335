/*
 * Checks how the display's safe area is found in two ways: through FelisDisplayObstructions on a
 * live activity whose window insets carry a cutout, and through the getSafeArea extension on plain
 * rectangles. The live path needs the core initialized, startInit before the content view is set,
 * and finishInit with the root afterwards. Values then arrive from a worker thread, so the test
 * idles the main looper until they appear.
 */
package com.elvelin.felis

import android.app.Activity
import android.graphics.Insets
import android.graphics.Rect
import android.os.Looper
import android.util.Size
import android.view.DisplayCutout
import android.view.WindowInsets
import android.widget.FrameLayout
import com.elvelin.felis.core.FelisCore
import com.elvelin.felis.ui.obstructions.DisplayObstructions.SafeArea
import com.elvelin.felis.ui.obstructions.FelisDisplayObstructions
import com.elvelin.felis.ui.obstructions.util.getSafeArea
import com.elvelin.felis.ui.orientation.Orientation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DisplayObstructionsTest {
    @Test
    fun safeAreaLeavesOutTheCutoutReportedByTheInsets() {
        FelisCore.initialize(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val obstructions = FelisDisplayObstructions.getInstance(activity)
        // getInstance hands back the same object for the same activity.
        assertSame(obstructions, FelisDisplayObstructions.getInstance(activity))

        val root = FrameLayout(activity)
        obstructions.startInit()
        activity.setContentView(root)
        obstructions.finishInit(root)
        // The obstructions are read on a worker thread; it may need the main looper meanwhile.
        fun idleUntil(done: () -> Boolean) {
            // Gives up after 10 s rather than failing itself; the assertion that follows then
            // reports the stale value.
            val deadline = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
        // The window's own insets (no cutout) come first: the whole display is safe.
        // Robolectric's default display: 320x470 px, portrait.
        idleUntil { obstructions.safeArea.value.displayWidth > 0 }
        assertEquals(SafeArea(320, 470, 320, 470), obstructions.safeArea.value)

        // A 30 px notch at the top.
        val cutout = DisplayCutout(Insets.of(0, 30, 0, 0), null, Rect(120, 0, 200, 30), null, null)
        // Dispatching new insets on the root makes the obstructions read again. The 30 px top
        // cutout takes 470 - 30 = 440 off the safe height, and the width stays 320.
        root.dispatchApplyWindowInsets(WindowInsets.Builder().setDisplayCutout(cutout).build())
        idleUntil { obstructions.detailedObstructions.value.obstructionAreas.isNotEmpty() }
        val detailed = obstructions.detailedObstructions.value
        assertEquals(listOf(Rect(120, 0, 200, 30)), detailed.obstructionAreas)
        assertEquals(SafeArea(320, 470, 320, 440), detailed.safeArea)
        assertEquals(detailed.safeArea, obstructions.safeArea.value)
    }

    @Test
    fun safeAreaTakesEachObstructionFromItsNearestEdgeAcrossTheShortSide() {
        // In portrait the short side is the width, so each rectangle is taken off from the top or
        // the bottom. The 80 px notch at the top and the 60 px bar at the bottom leave 2400 - 80 -
        // 60 = 2260.
        val notchAndBar = listOf(Rect(0, 0, 100, 80), Rect(400, 2340, 680, 2400))
        assertEquals(SafeArea(1080, 2400, 1080, 2260), notchAndBar.getSafeArea(Size(1080, 2400), Orientation.PORTRAIT))

        // In landscape the notches are taken off from the left and right: 80 px from the left and
        // 2400 - 2350 = 50 px from the right leave 2400 - 80 - 50 = 2270.
        val sideNotches = listOf(Rect(0, 400, 80, 680), Rect(2350, 400, 2400, 680))
        assertEquals(SafeArea(2400, 1080, 2270, 1080), sideNotches.getSafeArea(Size(2400, 1080), Orientation.LANDSCAPE))

        // With no obstructions, the safe area is the full size.
        assertEquals(SafeArea(1080, 2400, 1080, 2400), emptyList<Rect>().getSafeArea(Size(1080, 2400), Orientation.PORTRAIT))
    }
}
