package com.elvelin.sirius.api

/** Why an ad could not be shown. */
enum class ShowError {
    AD_NOT_READY,
    AD_EXPIRED,
    AD_INCOMPLETE,
    MISSING_VIEW_CONTAINER,
    UNKNOWN,
}
