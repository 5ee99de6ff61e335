/*
 * Events an MRAID renderer reports, passed through MraidEventReceiver to its handler on the main
 * thread; the two failure events carry a RendererError.
 */
package com.elvelin.inventory.renderer.internal.mraid.events

import com.elvelin.inventory.renderer.api.RendererError

sealed interface MraidEvent {
    data object Loaded : MraidEvent
    data class LoadFailed(val error: RendererError) : MraidEvent
    data object Shown : MraidEvent
    data class ShowFailed(val error: RendererError) : MraidEvent
    data object Clicked : MraidEvent
    data object OnRewardReceived : MraidEvent
    data object Expand : MraidEvent
    data object Closed : MraidEvent
    data object UseCustomClose : MraidEvent
}
