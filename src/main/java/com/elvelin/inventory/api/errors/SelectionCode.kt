package com.elvelin.inventory.api.errors

/** Why an ad selection (load) ended without an ad. */
enum class SelectionCode(override val id: String) : SiriusErrorCode {
    UNKNOWN("selection-unknown"),
    INTERRUPTED("selection-interrupted"),
    NO_FILL("selection-no-fill"),
    TIMEOUT("selection-timeout"),
    MISSING_ADAPTERS("selection-missing-adapters"),
    INVALID_CONFIG("selection-invalid-config"),
    MISSING_AD_UNIT("selection-missing-ad-unit"),
}
