package com.elvelin.inventory.navidad.o7.services

import java.io.InputStream

/** Requests to the SDK's backend; the host is the one of the current service-discovery attempt. */
interface NetworkingService {
    /**
     * Returns the body of a successful reply, to be closed by the caller. Throws [HttpException]
     * for a non-success status and IOException when the request cannot be made.
     */
    suspend fun fetch(
        type: NetworkRequestType,
        path: String,
        params: Map<String, String>,
        headers: Map<String, String>,
    ): InputStream
}
