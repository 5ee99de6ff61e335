package com.elvelin.felis.core.util

import android.app.Activity
import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Size
import android.view.Display

@Throws(PackageManager.NameNotFoundException::class)
fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int = 0): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        @Suppress("DEPRECATION")
        getPackageInfo(packageName, flags)
    }

/** The display the activity is shown on (its window manager's, where its context has none). */
fun Activity.getDisplayCompat(): Display {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        try {
            display?.let { return it }
        } catch (e: UnsupportedOperationException) {
            // a context that is not associated with a display
        }
    }
    @Suppress("DEPRECATION")
    return windowManager.defaultDisplay
}

/** The real size of the whole display, system bars and cutouts included, in the current rotation. */
fun Display.getFullDisplaySize(): Size {
    val size = android.graphics.Point()
    @Suppress("DEPRECATION")
    getRealSize(size)
    return Size(size.x, size.y)
}

/** Runs [action] once, when this activity is destroyed. Call it on the UI thread. */
fun Activity.doOnDestroyed(action: () -> Unit) {
    val activity = this
    application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityDestroyed(destroyed: Activity) {
            if (destroyed !== activity) return
            application.unregisterActivityLifecycleCallbacks(this)
            action()
        }

        override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityStarted(a: Activity) = Unit
        override fun onActivityResumed(a: Activity) = Unit
        override fun onActivityPaused(a: Activity) = Unit
        override fun onActivityStopped(a: Activity) = Unit
        override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) = Unit
    })
}
