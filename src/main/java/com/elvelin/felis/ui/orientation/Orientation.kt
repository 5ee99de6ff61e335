package com.elvelin.felis.ui.orientation

import android.app.Activity
import android.content.res.Configuration

enum class Orientation { PORTRAIT, LANDSCAPE }

object OrientationUtil {
    /** The orientation the activity is shown in now; anything but landscape counts as portrait. */
    fun getScreenOrientation(activity: Activity): Orientation =
        if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Orientation.LANDSCAPE
        } else {
            Orientation.PORTRAIT
        }
}
