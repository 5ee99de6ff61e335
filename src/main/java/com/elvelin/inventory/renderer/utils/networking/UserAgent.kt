package com.elvelin.inventory.renderer.utils.networking

import android.app.Activity
import android.webkit.WebSettings

object UserAgent {
    /** The WebView's default user agent, or the JVM's http.agent where no WebView is available. */
    fun getUserAgent(activity: Activity): String? =
        runCatching { WebSettings.getDefaultUserAgent(activity) }.getOrNull()
            ?: System.getProperty("http.agent")
}
