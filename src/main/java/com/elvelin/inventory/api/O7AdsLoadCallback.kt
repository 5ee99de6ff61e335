package com.elvelin.inventory.api

import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.sirius.api.AdInfo

/** The outcome of one ad selection (load). */
interface O7AdsLoadCallback {
    fun onAdLoaded(adInfo: AdInfo, params: AdCallbackParams)

    fun onAdLoadFailed(error: SiriusError)
}
