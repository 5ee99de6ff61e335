package com.elvelin.inventory.renderer.internal.mraid.events

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Hands events, from any thread, to [handler] on the main thread in the order they were sent.
 */
class MraidEventReceiver(scope: CoroutineScope, private val handler: (MraidEvent) -> Unit) {
    private val events = Channel<MraidEvent>(Channel.UNLIMITED)

    init {
        scope.launch(Dispatchers.Main) {
            for (event in events) handler(event)
        }
    }

    fun send(event: MraidEvent) {
        events.trySend(event)
    }
}
