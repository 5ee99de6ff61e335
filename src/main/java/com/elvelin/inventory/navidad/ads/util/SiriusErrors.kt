/*
 * Maps the SDK's internal errors (a SiriusError with a config, selection or show code) to the
 * public errors the ad listeners receive, and to the fail reasons the lifecycle telemetry reports.
 */
package com.elvelin.inventory.navidad.ads.util

import com.elvelin.inventory.api.errors.ConfigCode
import com.elvelin.inventory.api.errors.SelectionCode
import com.elvelin.inventory.api.errors.ShowCode
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.sirius.api.LoadError
import com.elvelin.sirius.api.ShowError

/** The public load error; a code without its own public value becomes UNKNOWN. */
fun SiriusError.toLoadError(): LoadError =
    when (code) {
        ConfigCode.APP_KEY_MISMATCH -> LoadError.WRONG_APP_KEY
        ConfigCode.INVALID_HOST_URL -> LoadError.INVALID_HOST_URL
        ConfigCode.PARSE_FAILED -> LoadError.CONFIG_PARSE_FAILED
        ConfigCode.NO_NETWORK -> LoadError.NO_NETWORK
        ConfigCode.FETCH_TIMEOUT, SelectionCode.TIMEOUT -> LoadError.TIMEOUT
        ConfigCode.FETCH_HTTP_ERROR, ConfigCode.FETCH_FAILED_IO, ConfigCode.FETCH_FAILED_UNKNOWN -> LoadError.NETWORK
        SelectionCode.MISSING_AD_UNIT -> LoadError.INVALID_AD_UNIT
        SelectionCode.MISSING_ADAPTERS -> LoadError.MISSING_ADAPTERS
        SelectionCode.INVALID_CONFIG -> LoadError.INVALID_CONFIG
        SelectionCode.INTERRUPTED -> LoadError.INTERRUPTED
        SelectionCode.NO_FILL -> LoadError.NO_FILL
        else -> LoadError.UNKNOWN
    }

/** The public show error; a code without its own public value becomes UNKNOWN. */
fun SiriusError.toShowError(): ShowError =
    when (code) {
        ShowCode.AD_NOT_READY -> ShowError.AD_NOT_READY
        ShowCode.AD_EXPIRED -> ShowError.AD_EXPIRED
        ShowCode.AD_INCOMPLETE -> ShowError.AD_INCOMPLETE
        ShowCode.MISSING_VIEW_CONTAINER -> ShowError.MISSING_VIEW_CONTAINER
        else -> ShowError.UNKNOWN
    }

/** The fail reason of the api-ad-load-failed event: the public error's name. */
fun SiriusError.toApiLoadFailReason(): String? = toLoadError().name.lowercase()

/** The fail reason of the api-ad-show-failed event: the show code's id, finer than the public error. */
fun SiriusError.toApiShowFailReason(): String? = code.id

/** The fail reason of the int-selection-start-failed event: the internal code's id. */
fun SiriusError.toSelectionStartFailReason(): String? = code.id
