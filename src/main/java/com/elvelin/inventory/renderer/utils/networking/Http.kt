package com.elvelin.inventory.renderer.utils.networking

import com.elvelin.felis.core.util.DispatcherExecutorService
import com.elvelin.inventory.networking.HttpResponse
import java.io.IOException
import java.net.HttpURLConnection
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
    private const val ACCEPT_TYPE_KEY = "Accept"
    private const val ACCEPT_TYPE_VALUE = "*/*"
    private const val USER_AGENT_KEY = "User-Agent"

    private val timeout = 10.toDuration(DurationUnit.SECONDS)

    @JvmStatic
    val client: OkHttpClient by lazy {
        // Follows redirects, including HTTP/HTTPS switches, with 10,000 ms connect, write and read
        // timeouts.
        OkHttpClient.Builder().apply { followRedirects(true) }
            .followSslRedirects(true)
            .connectTimeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            .readTimeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            .dispatcher(Dispatcher(DispatcherExecutorService(Dispatchers.IO)))
            .build()
    }

    /**
     * execute() blocks, so the call is moved to the IO context, and network failures propagate as
     * IOException.
     */
    @JvmStatic
    @Throws(IOException::class)
    suspend fun makeGetRequest(url: String, userAgent: String? = System.getProperty("http.agent")): HttpResponse = withContext(Dispatchers.IO) {
        client.newCall(
            Request.Builder().url(url)
                .get()
                .apply {
                    // A null agent omits the header entirely instead of sending an empty value.
                    userAgent?.let { addHeader(USER_AGENT_KEY, it) }
                }
                .addHeader(ACCEPT_TYPE_KEY, ACCEPT_TYPE_VALUE)
                .build()
        ).execute().use { response ->
            if (response.code == HttpURLConnection.HTTP_OK)
                // use closes the response; a 204 or 404 gives a null body with that code.
                HttpResponse(body = response.body?.string(), code = response.code)
            else
                HttpResponse(body = null, code = response.code)
        }
    }

    /**
     * The request is built before enqueueing, so a malformed URL throws IllegalArgumentException
     * synchronously instead of reaching onError.
     */
    @JvmStatic
    @Throws(IOException::class, IllegalStateException::class, IllegalArgumentException::class)
    @JvmOverloads
    fun enqueueGetRequest(
        url: String, userAgent: String? = System.getProperty("http.agent"),
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        client.newCall(
            Request.Builder().url(url).get()
                .apply { userAgent?.let { addHeader(USER_AGENT_KEY, it) } }
                .addHeader(ACCEPT_TYPE_KEY, ACCEPT_TYPE_VALUE)
                .build()
        ).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // An exception without a message reports an empty string.
                onError(e.message ?: "")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read before the code is checked: a 404 with a body yields "Response
                // code is 404", and a 200 with no body yields "Response code is 200".
                response.body?.string()
                    ?.takeIf{ response.code == HttpURLConnection.HTTP_OK }
                    ?.let(onSuccess)
                ?: onError("Response code is ${response.code}")
            }
        })
    }
}
