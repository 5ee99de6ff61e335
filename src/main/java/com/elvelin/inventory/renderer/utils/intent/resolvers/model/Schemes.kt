/*
 * Maps URL scheme names to constants and checks raw strings against them: a case-insensitive exact
 * match, a "scheme:" prefix test, an exact-value lookup, and a prefix test for app-market URLs.
 */
package com.elvelin.inventory.renderer.utils.intent.resolvers.model

enum class Schemes(val value: String) {
    HTTP("http"),
    HTTPS("https"),
    JAVASCRIPT("javascript"),
    TEL("tel"),
    SMS("sms"),
    DEEPLINK("deeplink+"),
    AMAZON("amzn"),
    HUAWEI("appmarket"),
    GOOGLE_PLAY("market");

    fun isEqualTo(inputValue: String?): Boolean = value.equals(inputValue, ignoreCase = true)
    /**
     * Case-sensitive, unlike isEqualTo: "HTTP:x" fails for HTTP because the prefix tested is
     * "http:".
     */
    fun isStartOf(inputValue: String?): Boolean = inputValue?.startsWith(String.format("%s:", value)) ?: false

    companion object {
        /**
         * Keyed by exact value, so "HTTPS" finds nothing and only "https" returns HTTPS.
         */
        private val schemeMap by lazy { values().associateBy(Schemes::value) }

        @JvmStatic
        fun getSchemeForValue(value: String?): Schemes? = value?.let { schemeMap[it] }

        @JvmStatic
        fun isAppMarketScheme(url: String): Boolean =
            url.startsWith(GOOGLE_PLAY.value) || url.startsWith(AMAZON.value) || url.startsWith(HUAWEI.value)
    }
}
