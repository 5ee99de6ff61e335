/*
 * Turns a click-through URI into an activity start chosen by its scheme and reports whether one
 * was started. deeplink+ links recurse through handleUrl for their primary and fallback targets.
 */
package com.elvelin.inventory.renderer.utils.intent

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.elvelin.inventory.renderer.utils.intent.resolvers.model.Schemes
import com.elvelin.inventory.renderer.utils.logger.RLog

/** Opens a creative's click-through: web page, app-store page, dialer, SMS or deep link. */
object UriActionHandler {
    private const val PLAY_STORE_PACKAGE = "com.android.vending"

    fun handleUrl(context: Context, url: Uri, useInlineInstall: Boolean): Boolean {
        val scheme = Schemes.getSchemeForValue(url.scheme?.lowercase())
        val intent = when {
            // javascript URIs are refused with false and never started.
            scheme == Schemes.JAVASCRIPT -> return false
            scheme == Schemes.DEEPLINK -> return handleDeeplinkPlus(context, url, useInlineInstall)
            // ACTION_DIAL opens the dialer with the number filled in; it places no call.
            scheme == Schemes.TEL -> Intent(Intent.ACTION_DIAL, url)
            scheme == Schemes.SMS -> Intent(Intent.ACTION_SENDTO, url)
            // The market check reads the whole URL string, not only the parsed scheme.
            Schemes.isAppMarketScheme(url.toString()) -> Intent(Intent.ACTION_VIEW, url).apply {
                // Inline install: the store shows the app page as an overlay over this app.
                if (useInlineInstall && scheme == Schemes.GOOGLE_PLAY) {
                    setPackage(PLAY_STORE_PACKAGE)
                    putExtra("overlay", true)
                    putExtra("callerId", context.packageName)
                }
            }
            else -> Intent(Intent.ACTION_VIEW, url)
        }
        // Starting an activity from a context that is not an activity needs a new task.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            RLog.w(RLog.Tag.MRAID, "[UriActionHandler] no activity for $url", e)
            false
        }
    }

    /** deeplink+://navigate?primaryUrl=...&fallbackUrl=...: the primary link, else the fallback. */
    private fun handleDeeplinkPlus(context: Context, url: Uri, useInlineInstall: Boolean): Boolean {
        val primary = url.getQueryParameter("primaryUrl")?.let(Uri::parse)
        val fallback = url.getQueryParameter("fallbackUrl")?.let(Uri::parse)
        // For deeplink+://navigate?primaryUrl=a&fallbackUrl=b, b is tried only when a is absent or
        // no activity handles it.
        return (primary != null && handleUrl(context, primary, useInlineInstall)) ||
            (fallback != null && handleUrl(context, fallback, useInlineInstall))
    }
}
