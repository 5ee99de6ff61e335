package com.elvelin.inventory.renderer.internal.mraid.fullscreen

import java.util.concurrent.ConcurrentHashMap

/** Sessions handed from a renderer to the fullscreen activity it starts, by session id. */
internal object MraidFullscreenAdSessionRegistry {
    private val sessions = ConcurrentHashMap<String, MraidFullscreenAdSession>()

    fun put(session: MraidFullscreenAdSession) {
        sessions[session.id] = session
    }

    fun get(id: String): MraidFullscreenAdSession? = sessions[id]

    fun remove(id: String) {
        sessions.remove(id)
    }
}
