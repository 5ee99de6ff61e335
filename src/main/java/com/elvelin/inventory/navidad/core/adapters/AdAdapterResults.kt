package com.elvelin.inventory.navidad.core.adapters

/** Outcome of one adapter load, as reported in selection telemetry. */
enum class AdAdapterResults(val reason: String) {
    FINISHED_FILL("fill"),
    FINISHED_NO_FILL("no-fill"),
}
