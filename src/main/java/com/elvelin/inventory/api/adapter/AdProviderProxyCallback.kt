package com.elvelin.inventory.api.adapter

import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError

/** What a network proxy reports back to its adapter. */
interface AdProviderProxyCallback {
    fun adLoaded()

    fun adLoadFailed(error: AdRequestError)

    fun adShowFailed(error: AdShowError)

    fun adClicked()

    fun adShown()

    /** Shown, with the sequence number of the ad when the network counts them. */
    fun adShown(sequence: Int?)

    fun adImpression()

    fun adBidderImpression()

    fun adRewarded()

    fun adClosed()

    /** Keeps network data (e.g. revenue details) with the current request. */
    fun saveAdditionalParams(params: Map<String, Any>)

    fun getAdditionalParams(): Map<String, Any?>?
}
