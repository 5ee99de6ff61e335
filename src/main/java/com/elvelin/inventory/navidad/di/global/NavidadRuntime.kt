package com.elvelin.inventory.navidad.di.global

import android.content.Context

/** What the SDK's init sets once for the parts outside the graph: the app context and app key. */
object NavidadRuntime {
    /** The application context; set by O7AdsNavidad.init before anything can use it. */
    lateinit var applicationContext: Context

    /** The app key given to init; the backend serves this app's config for it. */
    @Volatile
    var appKey: String? = null
}
