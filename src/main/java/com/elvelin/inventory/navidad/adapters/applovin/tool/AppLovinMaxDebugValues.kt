package com.elvelin.inventory.navidad.adapters.applovin.tool

/**
 * The debug menu's applovin options, read when the SDK is initialized: verbose logging, the
 * creative debugger, and test ads (from the manifest's test-environment flag).
 */
object AppLovinMaxDebugValues {
    @Volatile
    var verboseLogging: Boolean = false

    @Volatile
    var creativeDebuggerEnabled: Boolean = false

    @Volatile
    var testAds: Boolean = false
}
