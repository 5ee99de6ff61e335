/*
 * Provides Window extensions for edge-to-edge immersive display. applySystemBarsInsets installs a
 * decor-view listener that pads the given layout by the larger of the system-bar and cutout insets
 * on each side. On every inset pass, that listener also re-hides the system bars, through the
 * insets controller on R and later or legacy visibility flags before that. applyCutoutMode lets
 * content reach into short-edge cutouts on P and later, and does nothing for a null window.
 */
package com.elvelin.inventory.renderer.utils.ui

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.math.max

fun Window.applySystemBarsInsets(affectedView: LinearLayout) {
    // Fitting is turned off so the decor view gets raw insets and the padding is set only by the
    // listener below.
    ViewCompat.setFitsSystemWindows(decorView, false)

    decorView.setOnApplyWindowInsetsListener { view, windowInsets ->
        val insetsCompat = WindowInsetsCompat.toWindowInsetsCompat(windowInsets)
        val systemBarsInsets = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars())
        val displayCutoutInsets = insetsCompat.getInsets(WindowInsetsCompat.Type.displayCutout())

        // Each side takes the larger inset, for example a top status bar of 24 and a cutout of 32
        // gives top padding 32. A bottom navigation bar of 48 with no cutout gives bottom padding
        // 48.
        affectedView.setPadding(
            max(systemBarsInsets.left, displayCutoutInsets.left),
            max(systemBarsInsets.top, displayCutoutInsets.top),
            max(systemBarsInsets.right, displayCutoutInsets.right),
            max(systemBarsInsets.bottom, displayCutoutInsets.bottom),
        )
        val insetsController = WindowCompat.getInsetsController(this, decorView)
        // Versions before R use the deprecated flags instead of the controller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
            insetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            decorView.systemUiVisibility =
                (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
        }
        // The manufacturer check ignores case. On a match, layout may extend past the screen
        // limits and the translucent bar flags are dropped.
        if (Build.MANUFACTURER.equals("Huawei", ignoreCase = true)) {
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
        }
        // The listener returns the decor view's own handling of the same insets.
        return@setOnApplyWindowInsetsListener view.onApplyWindowInsets(windowInsets)
    }

    // Requesting a pass now applies the padding and bar hiding without waiting for the next inset
    // change.
    ViewCompat.requestApplyInsets(decorView)
}

fun Window?.applyCutoutMode() {
    // Below P nothing is changed; otherwise a null window is skipped through the safe calls.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        this?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        this?.attributes?.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
}
