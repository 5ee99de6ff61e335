/*
 * Reports display cutouts as obstruction rects, preferring insets handed in through
 * setWindowInsets over the decor view's own.
 */
package com.elvelin.felis.ui.obstructions.provider

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.view.WindowInsets
import com.elvelin.felis.ui.di.ActivityScope
import com.elvelin.felis.ui.obstructions.ObstructionProvider
import com.elvelin.felis.ui.orientation.Orientation
import javax.inject.Inject

/** Obstructions from Android's display cutout API (API 28+): the cutouts' bounding rects. */
@ActivityScope
class AndroidApiObstructionsProvider @Inject constructor() : ObstructionProvider {
    @Volatile
    private var windowInsets: WindowInsets? = null

    fun setWindowInsets(insets: WindowInsets) {
        windowInsets = insets
    }

    override suspend fun getObstructionAreas(activity: Activity, orientation: Orientation): List<Rect>? {
        // Below API 28 it returns null, not an empty list, since the API cannot say whether there
        // are cutouts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        // rootWindowInsets is null until the decor view is attached, so without set insets an
        // early call returns null.
        val insets = windowInsets ?: activity.window.decorView.rootWindowInsets
        return insets?.displayCutout?.boundingRects
    }
}
