package com.elvelin.inventory.renderer.internal.mraid.js

import android.webkit.JavascriptInterface

/**
 * The object the page sees as window.AndroidMraidInterface. WebView calls it on its JS bridge
 * thread, and so does [callback].
 */
class MraidInboundInterface(private val callback: (MraidInboundCommand) -> Unit) {
    @JavascriptInterface
    fun close() = callback(MraidInboundCommand.Close)

    @JavascriptInterface
    fun expand() = callback(MraidInboundCommand.Expand)

    @JavascriptInterface
    fun useCustomClose() = callback(MraidInboundCommand.CustomClose)

    @JavascriptInterface
    fun open(url: String) = callback(MraidInboundCommand.Open(url))

    @JavascriptInterface
    fun rewardGranted() = callback(MraidInboundCommand.RewardGranted)

    @JavascriptInterface
    fun unload() = callback(MraidInboundCommand.Unload)
}
