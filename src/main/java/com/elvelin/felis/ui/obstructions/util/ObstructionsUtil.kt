package com.elvelin.felis.ui.obstructions.util

import android.graphics.Rect
import android.os.Build
import android.util.Size
import android.view.WindowInsets
import com.elvelin.felis.ui.obstructions.DisplayObstructions
import com.elvelin.felis.ui.orientation.Orientation

/** The safe insets of a display cutout, in pixels. */
data class CutoutInsets(val left: Int, val top: Int, val right: Int, val bottom: Int)

fun getCutoutInsets(insets: WindowInsets): CutoutInsets? {
    if (!isNativeObstructionsApiSupported()) return null
    val cutout = insets.displayCutout ?: return null
    return CutoutInsets(cutout.safeInsetLeft, cutout.safeInsetTop, cutout.safeInsetRight, cutout.safeInsetBottom)
}

/** Android reports display cutouts from API 28 (P) on. */
fun isNativeObstructionsApiSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

/**
 * The safe area of a display of [fullDisplaySize] with these obstructions: each obstruction takes
 * the band from its nearest edge across the short side, top or bottom in portrait and left or right
 * in landscape, so a 80 px high notch at the top of a 1080x2400 portrait display leaves 1080x2320.
 */
fun List<Rect>.getSafeArea(fullDisplaySize: Size, orientation: Orientation): DisplayObstructions.SafeArea {
    val width = fullDisplaySize.width
    val height = fullDisplaySize.height
    var start = 0
    var end = 0
    for (area in this) {
        if (orientation == Orientation.PORTRAIT) {
            if (area.top < height - area.bottom) start = maxOf(start, area.bottom)
            else end = maxOf(end, height - area.top)
        } else {
            if (area.left < width - area.right) start = maxOf(start, area.right)
            else end = maxOf(end, width - area.left)
        }
    }
    val safe = if (orientation == Orientation.PORTRAIT) height else width
    val safeLength = (safe - start - end).coerceAtLeast(0)
    return DisplayObstructions.SafeArea(
        displayWidth = width,
        displayHeight = height,
        safeAreaWidth = if (orientation == Orientation.PORTRAIT) width else safeLength,
        safeAreaHeight = if (orientation == Orientation.PORTRAIT) safeLength else height
    )
}
