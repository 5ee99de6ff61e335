package com.elvelin.inventory.renderer.internal.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Hands events, from any thread, to [handler] on the main thread in the order they were sent.
 */
open class EventReceiver<T>(scope: CoroutineScope, private val handler: (T) -> Unit) {
    private val events = Channel<T>(Channel.UNLIMITED)

    init {
        scope.launch(Dispatchers.Main) {
            for (event in events) handler(event)
        }
    }

    fun send(event: T) {
        events.trySend(event)
    }
}
