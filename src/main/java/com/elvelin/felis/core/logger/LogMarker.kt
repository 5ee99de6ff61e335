package com.elvelin.felis.core.logger

/** Names the part of felis that a log line comes from. */
class LogMarker(val name: String) {
    override fun toString() = name

    companion object {
        val environmentInfo = LogMarker("EnvironmentInfo")
    }
}
