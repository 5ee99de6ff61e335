package com.elvelin.inventory.navidad.adapters.rtb.communication

import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.RtbResponseBody

/** The outcome of [RtbFetcher.fetch]: the parsed body, or the error that replaced it. */
data class RtbResponse(
    val body: RtbResponseBody? = null,
    val errorWhilePerformingCall: AdRequestError? = null,
)
