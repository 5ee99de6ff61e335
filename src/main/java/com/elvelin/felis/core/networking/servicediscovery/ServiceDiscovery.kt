package com.elvelin.felis.core.networking.servicediscovery

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Chooses the host for each attempt of a request: a cycle tries the hosts of [HostProvider] in
 * order, each once, and [currentHostUrl] is the host of the current attempt.
 */
@Singleton
class ServiceDiscovery @Inject constructor() {
    private var hosts: List<String> = emptyList()
    private var index = -1

    @Volatile
    var currentHostUrl: String? = null
        private set

    /** Starts a new cycle over the hosts set now. */
    @Synchronized
    fun beginAttemptCycle() {
        hosts = HostProvider.getHostUrls()
        index = -1
        currentHostUrl = null
    }

    /** Moves to the next host; false once every host of the cycle has been tried. */
    @Synchronized
    fun nextAttempt(): Boolean {
        if (index + 1 >= hosts.size) return false
        index++
        currentHostUrl = hosts[index]
        return true
    }
}
