package com.elvelin.inventory.navidad.core.common

/** How an ad selection (a selector or the yield optimizer) ended. */
enum class AdSelectorResults(val reason: String) {
    NO_ADAPTERS("no-adapters"),
    FINISHED_FILL("fill"),
    FINISHED_NO_FILL("no-fill"),
    FINISHED_INTERRUPTED("interrupted"),
    FINISHED_TIMEOUT("timeout"),
    FINISHED_FAIL("fail"),
    INVALID_CONFIG("invalid-config"),
}

/** The stop conditions a selector config can name, by [id]. */
enum class StopConditions(val id: String) {
    AD_LOADED("ad-loaded"),
    MAX_ITERATIONS("max-iterations"),
    APP_IN_BACKGROUND("app-in-background"),
}

/** The adapter filters an adapter config can name; [filterId] is the name in the config. */
enum class AdapterFilters {
    TEST_SDK_FILTER,
    HB_DATA_FILTER,
    NO_CONNECTION_FILTER,
    STORAGE_FILTER,
    LOAD_CAP_FILTER,
    IBA_FILTER;

    val filterId: String get() = name
}
