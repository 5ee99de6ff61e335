package com.elvelin.inventory.api.adapter.errors

/** Why an adapter failed to load; [reason] is the name telemetry reports. */
enum class AdAdapterLoadErrors(val reason: String) {
    FILTERED("filtered"),
    NO_FILL("no-fill"),
    TIMEOUT("timeout"),
    SDK_NOT_INITIALIZED("sdk-not-initialized"),
    OTHER("other"),
}
