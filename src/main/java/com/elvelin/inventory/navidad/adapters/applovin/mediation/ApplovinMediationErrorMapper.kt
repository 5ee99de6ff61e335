/*
 * Turns MAX error codes into the adapters' load and show errors; any code outside the few listed
 * maps to OTHER.
 */
package com.elvelin.inventory.navidad.adapters.applovin.mediation

import com.applovin.mediation.MaxErrorCode
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError

/** Maps MAX error codes to the adapters' load and show errors. */
object ApplovinMediationErrorMapper {

    private const val ERROR_DOMAIN = "applovin-max"

    fun mapError(code: Int, message: String?): AdRequestError {
        val loadError = when (code) {
            MaxErrorCode.NO_FILL -> AdAdapterLoadErrors.NO_FILL
            MaxErrorCode.NETWORK_TIMEOUT -> AdAdapterLoadErrors.TIMEOUT
            MaxErrorCode.SDK_NOT_INITIALIZED -> AdAdapterLoadErrors.SDK_NOT_INITIALIZED
            else -> AdAdapterLoadErrors.OTHER
        }
        // The int code is kept as a string beside the applovin-max domain, so the raw MAX code
        // survives the mapping; message may be null.
        return AdRequestError(loadError, message, code.toString(), ERROR_DOMAIN)
    }

    fun mapShowError(code: Int, message: String?): AdShowError {
        val showError = when (code) {
            MaxErrorCode.FULLSCREEN_AD_NOT_READY -> AdAdapterShowErrors.AD_NOT_READY
            else -> AdAdapterShowErrors.OTHER
        }
        // Only a not-ready fullscreen ad maps to AD_NOT_READY, and the numeric code is not carried
        // into the show error.
        return AdShowError(showError, message)
    }
}
