/*
 * Turns the display manager's listener callbacks into a cold flow of display ids. Each collector
 * registers its own listener, and cancelling collection runs awaitClose, which unregisters it.
 */
package com.elvelin.felis.ui.obstructions.util

import android.hardware.display.DisplayManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

internal fun DisplayManager.displayListenerAsFlow() : Flow<Int> = callbackFlow {
    // Emits the id of every display that is added, removed or changed
    val listener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {
            trySend(displayId)
        }

        override fun onDisplayRemoved(displayId: Int) {
            trySend(displayId)
        }

        override fun onDisplayChanged(displayId: Int) {
            trySend(displayId)
        }
    }
    // A null handler delivers callbacks on the looper of the thread that starts collection.
    registerDisplayListener(listener, null)
    awaitClose { unregisterDisplayListener(listener) }
}
