package com.elvelin.felis.core.networking.servicediscovery

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The hosts the SDK talks to, set by the app at init. Only valid HTTPS URLs are kept. */
object HostProvider {
    @Volatile
    private var hostUrls: List<String> = emptyList()

    /** Replaces the hosts with the valid HTTPS URLs among [urls], in their order. */
    fun setUrls(urls: List<String>): SetUrlsResult {
        val (accepted, rejected) = urls.partition { it.trim().toHttpUrlOrNull()?.isHttps == true }
        hostUrls = accepted.map { it.trim().trimEnd('/') }
        return SetUrlsResult(accepted, rejected)
    }

    fun getHostUrls(): List<String> = hostUrls

    data class SetUrlsResult(val accepted: List<String>, val rejected: List<String>)
}
