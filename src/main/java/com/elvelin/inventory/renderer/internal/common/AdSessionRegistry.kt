package com.elvelin.inventory.renderer.internal.common

import java.util.concurrent.ConcurrentHashMap

/** Sessions handed from a renderer to the fullscreen activity it starts, by session id. */
internal open class AdSessionRegistry<T>(private val idOf: (T) -> String) {
    private val sessions = ConcurrentHashMap<String, T>()

    fun put(session: T) {
        sessions[idOf(session)] = session
    }

    fun get(id: String): T? = sessions[id]

    fun remove(id: String) {
        sessions.remove(id)
    }
}
