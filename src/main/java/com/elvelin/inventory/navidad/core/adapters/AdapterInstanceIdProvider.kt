package com.elvelin.inventory.navidad.core.adapters

import java.util.concurrent.atomic.AtomicLong

/** Hands out process-wide unique adapter instance ids, starting at 1. */
enum class AdapterInstanceIdProvider {
    INSTANCE;

    private val lastId = AtomicLong()

    fun nextId(): Long = lastId.incrementAndGet()
}
