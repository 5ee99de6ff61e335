package com.elvelin.inventory.navidad.core.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.eventFlow
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

/** The app process' lifecycle: whether the app is in the foreground, and its lifecycle events. */
@Singleton
open class AppLifecycleProvider @Inject constructor() {
    private val lifecycle: Lifecycle get() = ProcessLifecycleOwner.get().lifecycle

    /** True while the app has a started (visible) activity. */
    open val isStarted: Boolean
        get() = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    open val events: Flow<Lifecycle.Event>
        get() = lifecycle.eventFlow
}
