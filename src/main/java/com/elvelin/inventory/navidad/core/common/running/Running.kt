package com.elvelin.inventory.navidad.core.common.running

import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject

/** Whether a component (an ad unit's selection) is running; read and set from several threads. */
class ComponentRunningController @Inject constructor() {
    private val running = AtomicBoolean(false)

    var isRunning: Boolean
        get() = running.get()
        set(value) = running.set(value)

    /** Sets [value] and returns the value it replaced, in one atomic step. */
    fun getAndSetRunning(value: Boolean): Boolean = running.getAndSet(value)
}

/** What the app asked of an ad container (SHOW, HIDE, STOP, PAUSE) and the state it is in. */
enum class ContainerDisplayStates {
    SHOW,
    DISPLAYING,
    HIDE,
    STOP,
    PAUSE,
}

/**
 * The display state of one ad container. A SHOW request becomes DISPLAYING only while the app is
 * started; in the background it becomes PAUSE, so the ad may load but is not shown.
 */
class DisplayStateController @Inject constructor(
    private val appLifecycleProvider: AppLifecycleProvider,
) {
    @Volatile
    private var state: ContainerDisplayStates = ContainerDisplayStates.HIDE

    val isDisplaying: Boolean
        get() = state == ContainerDisplayStates.DISPLAYING

    /** Applies the requested state and returns the state the container is now in. */
    @Synchronized
    fun setAndGet(displayState: ContainerDisplayStates): ContainerDisplayStates {
        state = if (displayState == ContainerDisplayStates.SHOW) {
            if (appLifecycleProvider.isStarted) ContainerDisplayStates.DISPLAYING else ContainerDisplayStates.PAUSE
        } else {
            displayState
        }
        return state
    }
}
