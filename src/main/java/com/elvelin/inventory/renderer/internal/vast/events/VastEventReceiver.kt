/*
 * Binds EventReceiver to VastEvent, so events reach the handler on the main thread in send order.
 */
package com.elvelin.inventory.renderer.internal.vast.events

import com.elvelin.inventory.renderer.internal.common.EventReceiver
import kotlinx.coroutines.CoroutineScope

class VastEventReceiver(scope: CoroutineScope, handler: (VastEvent) -> Unit) : EventReceiver<VastEvent>(scope, handler)
