package com.elvelin.inventory.renderer.internal.vast.events

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Hands events, from any thread, to [handler] on the main thread in the order they were sent.
 */
class VastEventReceiver(scope: CoroutineScope, private val handler: (VastEvent) -> Unit) {
    private val events = Channel<VastEvent>(Channel.UNLIMITED)

    init {
        scope.launch(Dispatchers.Main) {
            for (event in events) handler(event)
        }
    }

    fun send(event: VastEvent) {
        events.trySend(event)
    }
}
