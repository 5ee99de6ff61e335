package com.elvelin.inventory.renderer.internal.vast.fullscreen

import java.util.concurrent.ConcurrentHashMap

/** Sessions handed from a renderer to the fullscreen activity it starts, by session id. */
internal object VastFullscreenAdSessionRegistry {
    private val sessions = ConcurrentHashMap<String, VastFullscreenAdSession>()

    fun put(session: VastFullscreenAdSession) {
        sessions[session.id] = session
    }

    fun get(id: String): VastFullscreenAdSession? = sessions[id]

    fun remove(id: String) {
        sessions.remove(id)
    }
}
