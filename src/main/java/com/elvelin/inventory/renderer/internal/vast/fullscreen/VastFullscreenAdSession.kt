package com.elvelin.inventory.renderer.internal.vast.fullscreen

import com.elvelin.inventory.renderer.internal.common.RendererSettings
import com.elvelin.inventory.renderer.internal.vast.controller.VastController
import com.elvelin.inventory.renderer.internal.vast.events.VastEventReceiver
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** What a VAST renderer hands to the fullscreen activity it starts. */
internal class VastFullscreenAdSession(
    vastController: VastController,
    val settings: RendererSettings,
    eventEmitter: VastEventReceiver,
) {
    val id: String = UUID.randomUUID().toString()
    val controller: VastController = vastController
    val receiver: VastEventReceiver = eventEmitter

    private val released = MutableStateFlow(false)

    /** True once the ad is over; the activity finishes then. */
    fun isReleased(): StateFlow<Boolean> = released.asStateFlow()

    fun release() {
        released.value = true
    }
}
