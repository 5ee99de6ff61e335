package com.elvelin.inventory.networking

import android.content.Context
import android.webkit.WebSettings

/** The User-Agent that the SDK's requests send: the device's browser one where there is a WebView. */
object UserAgent {
    @Volatile
    private var userAgent: String? = null

    @JvmStatic
    fun getUserAgent(context: Context): String = userAgent ?: (
        runCatching { WebSettings.getDefaultUserAgent(context) }.getOrNull()
            ?: System.getProperty("http.agent")
            ?: "Android"
        ).also { userAgent = it }
}
