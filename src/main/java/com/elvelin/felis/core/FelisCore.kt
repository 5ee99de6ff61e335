package com.elvelin.felis.core

import android.content.Context
import com.elvelin.felis.core.di.FelisCoreComponent

/** Starts felis' core; call it once, on the main thread, before anything of felis is used. */
object FelisCore {
    fun initialize(context: Context) {
        val core = FelisCoreComponent.create(context)
        // Both follow the app's lifecycle from now on (advertising id, locale, network callback).
        core.getEnvironmentInfo()
        core.getConnectivityObserver()
    }
}
