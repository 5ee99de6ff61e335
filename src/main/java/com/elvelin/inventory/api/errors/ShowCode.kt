/*
 * Show-stage codes for SiriusError, each id prefixed with show-; the first three mirror
 * AdAdapterShowErrors values.
 */
package com.elvelin.inventory.api.errors

/** Why an ad could not be shown. */
enum class ShowCode(override val id: String) : SiriusErrorCode {
    AD_NOT_READY("show-ad-not-ready"),
    AD_EXPIRED("show-ad-expired"),
    AD_INCOMPLETE("show-ad-incomplete"),
    UNKNOWN("show-unknown"),
    NO_NATIVE_VIEWS_GIVEN("show-no-native-views-given"),
    MISSING_VIEW_CONTAINER("show-missing-view-container"),
}
