/*
 * Sends HTTP GET requests through one lazily built shared OkHttp client, either suspending the
 * caller until the response arrives or enqueueing the call with success and error callbacks. Both
 * paths build the same request, adding a User-Agent header only when one is given and always an
 * Accept header of any type, and both treat only status 200 as success.
 */
package com.elvelin.inventory.networking

import com.elvelin.felis.core.util.DispatcherExecutorService
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object Http {

    private const val USER_AGENT_KEY = "User-Agent"
    private const val ACCEPT_TYPE_KEY = "Accept"
    private const val ACCEPT_TYPE_VALUE = "*/*"

    /**
     * One ten-second limit is used for the connect, write and read timeouts.
     */
    private val timeout = 10.toDuration(DurationUnit.SECONDS)

    @JvmStatic
    val client by lazy {
        OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            .readTimeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            .dispatcher(Dispatcher(DispatcherExecutorService(Dispatchers.IO)))
            .build()
    }

    @JvmStatic
    suspend fun makeGetRequest(
        url: String,
        userAgent: String? = System.getProperty("http.agent"),
    ): HttpResponse = withContext(Dispatchers.IO) {
        val requestBuilder = Request.Builder()
            .url(url)
            .get()
            .apply {
                if (userAgent != null) {
                    addHeader(USER_AGENT_KEY, userAgent)
                }
            }

        val request = requestBuilder
            .addHeader(ACCEPT_TYPE_KEY, ACCEPT_TYPE_VALUE)
            .build()

        // execute() blocks until the response arrives, which is why this runs in the IO context;
        // network errors throw IOException to the caller.
        val response = client.newCall(request).execute()

        val code = response.code

        // A non-200 code, such as 404, gives a null body and closes the response unread.
        if (code == 200) HttpResponse(response.body?.string(), code) else HttpResponse(null, code).also { response.close() }
    }

    @JvmStatic
    fun enqueueGetRequest(
        url: String,
        userAgent: String? = System.getProperty("http.agent"),
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        val requestBuilder = Request.Builder()
            .url(url)
            .get()
            .apply {
                if (userAgent != null) {
                    addHeader(USER_AGENT_KEY, userAgent)
                }
            }

        val request = requestBuilder
            .addHeader(ACCEPT_TYPE_KEY, ACCEPT_TYPE_VALUE)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onError(e.message.orEmpty())
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read before the code is checked; a 200 with no body also reaches
                // onError, reporting code 200.
                val body = response.body?.string()?.takeIf { response.code == 200 }

                if (body == null) {
                    onError("Response code is ${response.code}")
                } else {
                    onSuccess(body)
                }
            }
        })
    }

    /**
     * Overload for Java callers that sends the request with no-op callbacks.
     */
    @JvmStatic
    fun enqueueGetRequest(url: String, userAgent: String?) {
        enqueueGetRequest(url, userAgent, {}, {})
    }
}
