/*
 * Events a VAST renderer reports through VastEventReceiver, delivered on the main thread in send
 * order; the failure events carry a RendererError.
 */
package com.elvelin.inventory.renderer.internal.vast.events

import com.elvelin.inventory.renderer.api.RendererError

sealed interface VastEvent {
    data object Loaded : VastEvent
    data class LoadFailed(val error: RendererError) : VastEvent
    data object Shown : VastEvent
    data class ShowFailed(val error: RendererError) : VastEvent
    data object Clicked : VastEvent
    data object Closed : VastEvent
    data object Completed : VastEvent
}
