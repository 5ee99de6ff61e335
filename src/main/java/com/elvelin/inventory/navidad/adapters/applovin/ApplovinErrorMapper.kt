/*
 * Turns an applovin load failure, whose code arrives as a string, into the adapters'
 * AdRequestError under the applovin error domain.
 */
package com.elvelin.inventory.navidad.adapters.applovin

import com.applovin.sdk.AppLovinErrorCodes
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError

/** Maps the applovin SDK's load error codes to the adapters' load errors. */
class ApplovinErrorMapper {

    fun mapError(code: String, message: String): AdRequestError {
        // A code that isn't an integer makes toIntOrNull return null, matches no branch and falls
        // to OTHER, as any unlisted code does.
        val loadError = when (code.toIntOrNull()) {
            AppLovinErrorCodes.NO_FILL -> AdAdapterLoadErrors.NO_FILL
            AppLovinErrorCodes.FETCH_AD_TIMEOUT -> AdAdapterLoadErrors.TIMEOUT
            AppLovinErrorCodes.SDK_DISABLED -> AdAdapterLoadErrors.SDK_NOT_INITIALIZED
            else -> AdAdapterLoadErrors.OTHER
        }
        // The raw code string is kept as given, so the original value survives even when it maps
        // to OTHER.
        return AdRequestError(loadError, message, code, ERROR_DOMAIN)
    }

    private companion object {
        const val ERROR_DOMAIN = "applovin"
    }
}
