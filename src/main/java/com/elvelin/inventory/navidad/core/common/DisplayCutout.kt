package com.elvelin.inventory.navidad.core.common

import android.app.Activity
import android.os.Build
import androidx.annotation.RequiresApi

/** The window's layoutInDisplayCutoutMode (a WindowManager.LayoutParams constant). */
@RequiresApi(Build.VERSION_CODES.P)
fun Activity.getCurrentDisplayCutout(): Int? = window?.attributes?.layoutInDisplayCutoutMode

/** Sets the window's layoutInDisplayCutoutMode; a null mode leaves the window as it is. */
@RequiresApi(Build.VERSION_CODES.P)
fun Activity.setDisplayCutout(mode: Int?) {
    val window = window ?: return
    if (mode == null) return
    window.attributes = window.attributes.apply { layoutInDisplayCutoutMode = mode }
}
