package com.elvelin.felis.core.util

import kotlin.reflect.KProperty

/**
 * A lazy value that can be invalidated: the next read after [invalidate] computes it again.
 */
class MutableLazy<T>(private val initializer: () -> T) {
    private val lock = Any()

    @Volatile
    private var holder: Holder<T>? = null

    val value: T
        get() = holder?.value ?: synchronized(lock) {
            holder ?: Holder(initializer()).also { holder = it }
        }.value

    fun invalidate() {
        holder = null
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    private class Holder<T>(val value: T)
}
