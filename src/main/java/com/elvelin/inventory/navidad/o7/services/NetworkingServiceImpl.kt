/*
 * Fetches a backend resource with a blocking OkHttp call moved onto the IO dispatcher, aimed at
 * whatever host service discovery reports at call time. Caller headers are set before the app key
 * header, and because header() replaces values of the same name, the key wins on a clash.
 */
package com.elvelin.inventory.navidad.o7.services

import com.elvelin.felis.core.networking.servicediscovery.ServiceDiscovery
import com.elvelin.inventory.navidad.di.global.NavidadRuntime
import com.elvelin.inventory.networking.Http
import java.io.IOException
import java.io.InputStream
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

class NetworkingServiceImpl @Inject constructor(
    private val serviceDiscovery: ServiceDiscovery,
) : NetworkingService {

    override suspend fun fetch(
        type: NetworkRequestType,
        path: String,
        params: Map<String, String>,
        headers: Map<String, String>,
    ): InputStream = withContext(Dispatchers.IO) {
        val host = serviceDiscovery.currentHostUrl ?: throw IOException("No host for the request")
        val url = (host.trimEnd('/') + path).toHttpUrl().newBuilder()
            .apply { params.forEach { (name, value) -> addQueryParameter(name, value) } }
            .build()
        val request = Request.Builder().url(url).method(type.name, null)
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            // The backend knows the app by its key; a missing or wrong one is refused (4xx).
            .apply { NavidadRuntime.appKey?.let { header(APP_KEY_HEADER, it) } }
            .build()
        val response = Http.client.newCall(request).execute()
        if (!response.isSuccessful) {
            // Closed before throwing so the connection is released; a successful body stays open
            // for the caller.
            response.close()
            throw HttpException(response.code, response.message)
        }
        response.body?.byteStream() ?: throw IOException("Empty body from $url")
    }

    private companion object {
        const val APP_KEY_HEADER = "X-App-Key"
    }
}
