/*
 * Stage codes for config failures in SiriusError; each id has the config- prefix and names where
 * getting the config stopped: the URL, the fetch, the network, parsing or the app key.
 */
package com.elvelin.inventory.api.errors

/** Why the inventory config could not be had. */
enum class ConfigCode(override val id: String) : SiriusErrorCode {
    INVALID_HOST_URL("config-invalid-host-url"),
    FETCH_TIMEOUT("config-fetch-timeout"),
    FETCH_FAILED_IO("config-fetch-failed-io"),
    FETCH_FAILED_UNKNOWN("config-fetch-failed-unknown"),
    NO_NETWORK("config-no-network"),
    FETCH_HTTP_ERROR("config-fetch-http-error"),
    PARSE_FAILED("config-parse-failed"),
    APP_KEY_MISMATCH("config-app-key-mismatch"),
}
