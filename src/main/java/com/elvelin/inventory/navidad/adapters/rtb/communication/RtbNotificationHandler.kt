/*
 * Sends RTB event notifications. For each RtbContext it first copies in any caller-supplied
 * renderer, selector and price. It then builds one URL per event tracking link, with the reason
 * and context data as query parameters. Each URL is fired as an asynchronous GET through
 * Http.enqueueGetRequest, whose outcome is only logged, so nothing waits for these calls or
 * returns their results.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication

import android.net.Uri
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.networking.Http
import javax.inject.Inject

/**
 * Handles notification part of the RTB protocol.
 */
open class RtbNotificationHandler @Inject constructor() {

    /**
     * Invokes RTB notification call.
     *
     * @param notificationReason reason of notification.
     * @param rtbContexts RTB request contexts for which a notification should be invoked.
     * @param selectorId winning selector ID.
     * @param clearingPrice clearing price.
     * @param rendererId renderer ID of renderer to be used in case of winning locally.
     * @return null when there are no contexts to notify.
     */
    open fun invokeNotification(
        notificationReason: RtbNotificationReason,
        rtbContexts: List<RtbContext>,
        selectorId: String? = null,
        clearingPrice: Double? = null,
        rendererId: String? = null
    ): Unit? {
        // An empty list returns null and any other list returns Unit, so callers can tell whether
        // anything was attempted, even when no URL ends up being built.
        if (rtbContexts.isEmpty()) return null

        // Non-null arguments overwrite fields on the caller's own contexts, so the changes remain
        // visible after this returns. Null arguments leave the existing values in place.
        for (context in rtbContexts) {
            rendererId?.let { context.rendererId = it }
            selectorId?.let { context.selectorId = it }
            clearingPrice?.let { context.ecPrice = it }

            val notificationUrls = getResolvedEventTrackingUrl(notificationReason, context)

            // A context with no tracking URLs or no cacheId resolves to null, and an empty URL
            // list resolves to an empty list; in both cases only a warning is logged.
            if (!notificationUrls.isNullOrEmpty()) {
                for (notificationUrl in notificationUrls) {
                    logger().debug("Notification call: $notificationUrl")

                    Http.enqueueGetRequest(
                        notificationUrl,
                        context.userAgent,
                        { logger().debug("Notification call success: $it") },
                        { logger().warn("Notification call failed: $it") }
                    )
                }
            } else {
                logger().warn("Notification url is null")
            }
        }
        return Unit
    }

    /**
     * Each tracking URL gets c (the reason's enum name), cI, and aD when it is non-empty. LOAD
     * also adds rI when rendererId is non-null. MISS adds sI, and adds eCP only when the price is
     * above zero. For example, MISS with cacheId "abc", selectorId "s1", ecPrice 1.5 and no
     * auction data makes a link gain ?c=MISS&cI=abc&sI=s1&eCP=1.5. With ecPrice 0, the eCP part is
     * left out.
     */
    private fun getResolvedEventTrackingUrl(
        notificationReason: RtbNotificationReason,
        rtbContext: RtbContext?,
    ): List<String>? {
        if (rtbContext?.eventTrackingUrls == null)
            return null

        val eventTrackingUrls = rtbContext.eventTrackingUrls

        rtbContext.cacheId?.let { cacheId ->
            return ArrayList<String>().apply {

                for (notificationUrl in eventTrackingUrls) {
                    val uriBuilder: Uri.Builder = Uri.parse(notificationUrl).buildUpon()

                    uriBuilder.appendQueryParameter(QUERY_PARAM_CODE, notificationReason.name)
                    uriBuilder.appendQueryParameter(QUERY_PARAM_CACHE_ID, cacheId)
                    rtbContext.auctionData?.let { if (it.isNotEmpty()) uriBuilder.appendQueryParameter(QUERY_AUCTION_DATA, it) }

                    when (notificationReason) {
                        RtbNotificationReason.LOAD -> {
                            rtbContext.rendererId?.let { uriBuilder.appendQueryParameter(QUERY_PARAM_RENDERER_ID, it) }
                        }

                        RtbNotificationReason.MISS -> {
                            uriBuilder.appendQueryParameter(QUERY_PARAM_TAG_SELECTOR, rtbContext.selectorId)

                            rtbContext.ecPrice?.let {
                                if (it > 0)
                                    uriBuilder.appendQueryParameter(QUERY_PARAM_ECP, it.toString())
                            } // Add ecp if >0
                        }

                        else -> {}
                    }

                    add(uriBuilder.build().toString())
                }
            }
        }

        // Reached only when cacheId is null: without it no URL is built, even if tracking URLs
        // exist.
        return null
    }

    companion object {
        private const val QUERY_PARAM_CODE = "c"
        private const val QUERY_PARAM_CACHE_ID = "cI"
        private const val QUERY_PARAM_ECP = "eCP"
        private const val QUERY_PARAM_TAG_SELECTOR = "sI"
        private const val QUERY_PARAM_RENDERER_ID = "rI"
        private const val QUERY_AUCTION_DATA = "aD"
    }
}
