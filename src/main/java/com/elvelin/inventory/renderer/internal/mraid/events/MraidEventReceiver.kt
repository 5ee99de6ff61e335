/*
 * Binds EventReceiver to MraidEvent, so events reach the handler on the main thread in send order.
 */
package com.elvelin.inventory.renderer.internal.mraid.events

import com.elvelin.inventory.renderer.internal.common.EventReceiver
import kotlinx.coroutines.CoroutineScope

class MraidEventReceiver(scope: CoroutineScope, handler: (MraidEvent) -> Unit) : EventReceiver<MraidEvent>(scope, handler)
