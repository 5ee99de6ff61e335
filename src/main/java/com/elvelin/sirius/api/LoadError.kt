package com.elvelin.sirius.api

/** Why an ad could not be loaded. */
enum class LoadError {
    WRONG_APP_KEY,
    MISSING_CONFIG,
    MISSING_SELECTORS,
    MISSING_ADAPTERS,
    NO_NETWORK,
    CONFIG_PARSE_FAILED,
    INVALID_HOST_URL,
    INVALID_CONFIG,
    TIMEOUT,
    NETWORK,
    INTERRUPTED,
    INVALID_AD_UNIT,
    NO_FILL,
    UNKNOWN,
}
