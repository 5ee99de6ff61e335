package com.elvelin.inventory.navidad.a11.dev


/**
 * The app's test settings: [showTestAds] asks the networks for test ads, [isDevMode] turns on their
 * verbose logging.
 */
class A11DevelopmentModeService {
    @Volatile
    var showTestAds: Boolean = false
        private set

    @Volatile
    var isDevMode: Boolean = false
        private set

    fun setTestAds(enabled: Boolean) {
        showTestAds = enabled
    }

    fun setDevMode(enabled: Boolean) {
        isDevMode = enabled
    }
}
