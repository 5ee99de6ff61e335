/*
 * Holds one fullscreen ad's view, settings and event receiver under a random id that serves as its
 * registry key, and tracks whether it has been released. The view's close marks the session
 * released, and the view's close requests are forwarded to whatever onCloseRequest callback is
 * set.
 */
package com.elvelin.inventory.renderer.internal.mraid.fullscreen

import com.elvelin.inventory.renderer.internal.common.RendererSettings
import com.elvelin.inventory.renderer.internal.mraid.events.MraidEventReceiver
import com.elvelin.inventory.renderer.internal.mraid.view.MraidSingleViewManager

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class MraidFullscreenAdSession(
    val view: MraidSingleViewManager,
    val settings: RendererSettings,
    val receiver: MraidEventReceiver,
) {
    val id: String = UUID.randomUUID().toString()

    private val _isReleased = MutableStateFlow(false)
    val isReleased: StateFlow<Boolean> = _isReleased.asStateFlow()

    init {
        view.onClose = { release() }
    }

    var onCloseRequest: (() -> Unit)? = null

    init {
        view.onCloseRequest = {
            onCloseRequest?.invoke()
        }
    }


    /**
     * Calling this again only sets the same flag; clearing the view hook stops later close
     * requests from reaching onCloseRequest.
     */
    fun release() {
        view.onCloseRequest = null
        _isReleased.value = true
    }
}
