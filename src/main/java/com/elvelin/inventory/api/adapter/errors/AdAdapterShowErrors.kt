package com.elvelin.inventory.api.adapter.errors

/** Why an adapter failed to show; [reason] is the name telemetry reports. */
enum class AdAdapterShowErrors(val reason: String) {
    AD_NOT_READY("ad-not-ready"),
    AD_EXPIRED("ad-expired"),
    AD_INCOMPLETE("ad-incomplete"),
    OTHER("other"),
}
