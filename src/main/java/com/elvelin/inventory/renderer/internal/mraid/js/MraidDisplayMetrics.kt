package com.elvelin.inventory.renderer.internal.mraid.js

import android.app.Activity
import android.view.View
import com.elvelin.inventory.renderer.internal.mraid.model.MraidPlacement

/**
 * Sizes reported to the creative, in density-independent pixels. They are read from the activity
 * and [adView] on each use, so they follow rotation and layout.
 */
class MraidDisplayMetrics(private val activity: Activity, val placement: MraidPlacement, private val adView: () -> View?) {
    private val metrics get() = activity.resources.displayMetrics

    val screenWidth: Int get() = (metrics.widthPixels / metrics.density).toInt()
    val screenHeight: Int get() = (metrics.heightPixels / metrics.density).toInt()

    /** The largest size an expanded ad can take: the whole screen. */
    val maxWidth: Int get() = screenWidth
    val maxHeight: Int get() = screenHeight

    /**
     * The ad's current frame: an inline ad's view once its container has laid it out; otherwise
     * the screen, which a fullscreen WebView fills.
     */
    private val inlineView: View? get() = adView()?.takeIf { placement == MraidPlacement.STANDARD_BANNER && it.width > 0 }
    private val location: IntArray get() = IntArray(2).also { inlineView?.getLocationOnScreen(it) }

    val currentX: Int get() = (location[0] / metrics.density).toInt()
    val currentY: Int get() = (location[1] / metrics.density).toInt()
    val currentWidth: Int get() = inlineView?.let { (it.width / metrics.density).toInt() } ?: screenWidth
    val currentHeight: Int get() = inlineView?.let { (it.height / metrics.density).toInt() } ?: screenHeight
}
