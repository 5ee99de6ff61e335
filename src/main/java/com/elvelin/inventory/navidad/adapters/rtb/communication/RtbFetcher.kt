/*
 * Talks to the RTB server over the shared Http client in three ways: a blocking JSON POST whose
 * outcome is always wrapped in an RtbResponse, and never thrown, whether it succeeds or fails; a
 * creative download run on a TaskExecutorService that reports through a CreativeFetchCallback; and
 * impression GETs, one executor task per link, whose raw Response goes to the caller's callback.
 * Only fetch blocks the calling thread. The other two return at once and finish on the executor,
 * each bounded by the same 15000 ms timeout.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication

import android.net.Uri
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.RtbResponseBody
import com.elvelin.inventory.navidad.core.common.TaskExecutorCallback
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.common.TaskExecutorServiceContext
import com.elvelin.inventory.navidad.core.json.Json
import com.elvelin.inventory.navidad.di.global.NavidadRuntime
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.networking.Http
import com.elvelin.inventory.networking.UserAgent
import java.net.HttpURLConnection
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * serverUrl is checked and used only by fetch; fetchCreative and the impression calls take their
 * own URLs.
 */
class RtbFetcher(private val serverUrl: String?) {

    /**
     * Performs a synchronous Http call to sirius RTB endpoint and returns Rtb response body.
     */
    fun fetch(jsonBody: String): RtbResponse {
        // A null or empty URL yields an error response instead of an exception, so callers of
        // fetch get an RtbResponse in every case.
        if (serverUrl.isNullOrEmpty()) {
            return RtbResponse(
                errorWhilePerformingCall = AdRequestError(
                    AdAdapterLoadErrors.OTHER,
                    "Fetch cannot be invoked since URL is null"
                )
            )
        }

        val requestBody = jsonBody.toRequestBody(MEDIA_TYPE.toMediaTypeOrNull())
        logger().debug("[RTB] Calling url $serverUrl")

        // The user agent is read from NavidadRuntime's application context on each call. The JSON
        // media type is declared on the body and again in the Accept and Content-Type headers.
        val request: Request = Request.Builder()
            .url(serverUrl)
            .post(requestBody)
            .addHeader(
                HEADER_USER_AGENT,
                UserAgent.getUserAgent(NavidadRuntime.applicationContext)
            )
            .addHeader(HEADER_ACCEPT, MEDIA_TYPE)
            .addHeader(HEADER_CONTENT_TYPE, MEDIA_TYPE)
            .build()

        // execute() blocks until the server answers. Any exception it throws is captured here
        // rather than propagated, and becomes an OTHER error in the final else branch.
        val response = kotlin.runCatching {
            Http.client.newCall(request).execute()
        }

        return if (response.isSuccess) {
            val responseValue = response.getOrThrow()
            // Only a 200 body is read (which closes it); any other response is closed here.
            if (responseValue.code != HttpURLConnection.HTTP_OK) responseValue.close()
            when (responseValue.code) {
                HttpURLConnection.HTTP_OK -> {
                    logger().debug("[RTB] Response OK.")
                    // Reading and parsing share one runCatching, so a read failure and malformed
                    // JSON both become an OTHER error instead of escaping. A missing body is read
                    // as empty text and handed to the parser.
                    kotlin.runCatching {
                        val responseString = responseValue.body?.string().orEmpty()
                        val rtbResponse =
                            Json.parser.fromJson(RtbResponseBody::class.java, responseString)
                        responseValue.close()
                        rtbResponse
                    }.fold(
                        onSuccess = {
                            RtbResponse(it)
                        },
                        onFailure = {
                            RtbResponse(
                                errorWhilePerformingCall = AdRequestError(
                                    AdAdapterLoadErrors.OTHER,
                                    "Http returned correct response, but JSON parsing failed."
                                )
                            )
                        }
                    )
                }
                // A 204 is reported as NO_FILL rather than OTHER, and carries the code "204" as
                // its third argument, so a no-fill can be told apart from other failures.
                HttpURLConnection.HTTP_NO_CONTENT -> {
                    RtbResponse(
                        errorWhilePerformingCall = AdRequestError(
                            AdAdapterLoadErrors.NO_FILL,
                            "Http response code: 204 - no content.",
                            responseValue.code.toString(),
                            null
                        )
                    )
                }
                else -> {
                    // Every other status is an OTHER error, including 2xx codes other than 200;
                    // for example, a 201 ends here with "Http call ended with code 201".
                    logger().debug("[RTB] Http call to $serverUrl ended with code ${responseValue.code}.")
                    RtbResponse(
                        errorWhilePerformingCall = AdRequestError(
                            AdAdapterLoadErrors.OTHER,
                            "Http call ended with code ${responseValue.code}",
                            null,
                            null
                        )
                    )
                }
            }
        } else
            RtbResponse(
                errorWhilePerformingCall = AdRequestError(
                    AdAdapterLoadErrors.OTHER,
                    "Endpoints did not return 2xx response.",
                    null,
                    null
                )
            )
    }

    /**
     * Downloads the creative with a plain GET on the executor and returns immediately. The
     * callback gets the body text on a 2xx status that has a body. Otherwise it gets a failure
     * message: "Response body is null" for a non-2xx status or a missing body, the exception's
     * message (empty if it has none) when the task throws, or "Fetch timeout." after 15000 ms.
     */
    fun fetchCreative(
        url: String,
        creativeFetchCallback: CreativeFetchCallback,
        taskExecutorService: TaskExecutorService
    ) {
        taskExecutorService.executeTask(
            {
                val request: Request = Request.Builder()
                    .url(url)
                    .build()

                val response = Http.client.newCall(request).execute()

                if (response.isSuccessful)
                    response.body?.string()
                else {
                    // A failed response is closed here because its body is never read; returning
                    // null sends it down the failure path in onComplete.
                    response.close()
                    null
                }
            },
            object : TaskExecutorCallback<String?> {
                override fun onComplete(
                    result: String?,
                    context: TaskExecutorServiceContext?
                ) {
                    if (result != null)
                        creativeFetchCallback.onCreativeFetchSuccess(result)
                    else
                        creativeFetchCallback.onCreativeFetchFailure("Response body is null")
                }

                override fun onFailure(
                    throwable: Throwable?,
                    context: TaskExecutorServiceContext?,
                    error: SiriusError?
                ) {
                    creativeFetchCallback.onCreativeFetchFailure(throwable?.localizedMessage.orEmpty())
                }

                override fun onTimeout(context: TaskExecutorServiceContext?) {
                    creativeFetchCallback.onCreativeFetchFailure("Fetch timeout.")
                }
            },
            HTML_FETCH_TIMEOUT_MILLIS,
            null
        )
    }

    /**
     * Starts one executor task per link, in list order, and returns without waiting. All tasks
     * report to the same callback, and an empty list starts none.
     */
    fun callImpressions(
        impressionLinks: List<String>,
        rtbContext: RtbContext,
        taskExecutorCallback: TaskExecutorCallback<Response>,
        taskExecutorService: TaskExecutorService,
    ) {
        impressionLinks.forEach {
            logger().debug("Impression call started for imp link: $it")
            callImpression(it, rtbContext, taskExecutorCallback, taskExecutorService)
        }
    }

    private fun callImpression(
        url: String,
        rtbContext: RtbContext,
        taskExecutorCallback: TaskExecutorCallback<Response>,
        taskExecutorService: TaskExecutorService,
    ) {
        // The URL is stored under "key_url" in the task context, so the shared callback can tell
        // which impression a result belongs to.
        val callContext = TaskExecutorServiceContext(hashMapOf("key_url" to url))

        taskExecutorService.executeTask(
            {
                val uriBuilder: Uri.Builder = Uri.parse(url).buildUpon()

                // rI and aD are appended only when their values are non-null and non-empty. For
                // example, rendererId "r7" with empty auctionData adds just rI=r7, after ? or
                // after & if the link already has a query.
                rtbContext.rendererId?.let { if (it.isNotEmpty()) uriBuilder.appendQueryParameter(QUERY_PARAM_RENDERER_ID, it) }
                rtbContext.auctionData?.let { if (it.isNotEmpty()) uriBuilder.appendQueryParameter(QUERY_AUCTION_DATA, it) }

                val requestBuilder = Request.Builder().url(uriBuilder.build().toString())
                // Without a user agent in the context, the request is sent with no explicit
                // User-Agent header.
                rtbContext.userAgent?.let { requestBuilder.addHeader(HEADER_USER_AGENT, it) }

                val request: Request = requestBuilder.build()

                // The Response is returned unread and is not closed here, so consuming and closing
                // it is left to taskExecutorCallback.
                Http.client.newCall(request).execute()
            },
            taskExecutorCallback,
            HTML_FETCH_TIMEOUT_MILLIS,
            callContext
        )
    }

    companion object {
        /**
         * Shared by the creative and impression tasks. fetch sets no timeout of its own, so only
         * the Http client's settings bound it.
         */
        private const val HTML_FETCH_TIMEOUT_MILLIS = 15000L
        private const val HEADER_USER_AGENT = "User-Agent"
        private const val HEADER_ACCEPT = "Accept"
        private const val HEADER_CONTENT_TYPE = "Content-Type"
        private const val MEDIA_TYPE = "application/json"
        private const val QUERY_PARAM_RENDERER_ID = "rI"
        private const val QUERY_AUCTION_DATA = "aD"
    }
}
