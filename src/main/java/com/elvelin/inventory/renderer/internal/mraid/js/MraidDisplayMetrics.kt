package com.elvelin.inventory.renderer.internal.mraid.js

import android.app.Activity
import com.elvelin.inventory.renderer.internal.mraid.model.MraidPlacement

/**
 * Sizes reported to the creative, in density-independent pixels. They are read from the activity
 * on each use, so they follow rotation.
 */
class MraidDisplayMetrics(private val activity: Activity, val placement: MraidPlacement) {
    private val metrics get() = activity.resources.displayMetrics

    val screenWidth: Int get() = (metrics.widthPixels / metrics.density).toInt()
    val screenHeight: Int get() = (metrics.heightPixels / metrics.density).toInt()

    /** The largest size an expanded ad can take: the whole screen. */
    val maxWidth: Int get() = screenWidth
    val maxHeight: Int get() = screenHeight

    /** The ad's current frame; the WebView fills its container, so the screen for both placements. */
    val currentX: Int get() = 0
    val currentY: Int get() = 0
    val currentWidth: Int get() = screenWidth
    val currentHeight: Int get() = screenHeight
}
