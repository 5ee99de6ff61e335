package com.elvelin.inventory.navidad.a11.config.network

/** How a config fetch retries: the next host is tried [immediateRetryDelayMs] after a failure. */
data class FetchPolicy(val immediateRetryDelayMs: Long) {
    companion object {
        val DEFAULT = FetchPolicy(immediateRetryDelayMs = 500)
    }
}
