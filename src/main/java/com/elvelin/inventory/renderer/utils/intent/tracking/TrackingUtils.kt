/*
 * Fires each tracking URL as a GET through Http.enqueueGetRequest with the activity's user agent,
 * and logs each outcome at debug or error level under the MRAID tag; a null list is logged and
 * skipped.
 */
package com.elvelin.inventory.renderer.utils.intent.tracking

import android.app.Activity
import com.elvelin.inventory.renderer.utils.logger.RLog
import com.elvelin.inventory.networking.Http
import com.elvelin.inventory.networking.UserAgent
import java.io.IOException

class TrackingUtils(val activity: Activity) {
    /**
     * Resolved on first use and then reused for every request this instance makes.
     */
    private val userAgent by lazy { UserAgent.getUserAgent(activity) }

    @Throws(IOException::class)
    fun sendTrackingRequestForUrls(trackingUrls: List<String>?) {
        if (trackingUrls == null) {
            log("trackingUrl list is null")
            return
        }

        // URLs are handed over in list order; an empty list sends nothing and logs nothing.
        trackingUrls.forEach { url ->
            Http.enqueueGetRequest(
                url = url,
                userAgent = userAgent,
                onSuccess = { log("firing tracking url = $url succeeded.") },
                onError = { logE("firing tracking url = $url failed with code $it.") }
            )
        }
    }

    private fun log(msg: String) {
        RLog.d(RLog.Tag.MRAID, "[TrackingUtils] $msg")
    }

    private fun logE(msg: String) {
        RLog.e(RLog.Tag.MRAID, "[TrackingUtils] $msg")
    }
}
