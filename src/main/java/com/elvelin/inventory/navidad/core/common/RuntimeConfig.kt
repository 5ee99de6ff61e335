package com.elvelin.inventory.navidad.core.common

import java.util.concurrent.CopyOnWriteArraySet

/** Settings changed while the app runs: the ad networks whose adapters run in test mode. */
object RuntimeConfig {
    /** Network names (adapters' adNetworkName) whose test mode is on. */
    val activeAdapterTestModes: MutableSet<String> = CopyOnWriteArraySet()

    val isAnyAdapterTestModeActive: Boolean
        get() = activeAdapterTestModes.isNotEmpty()
}
