package com.elvelin.inventory.navidad.o7.config

/** The kind of adapter a config asks for when it is not the ad unit's own kind; JSON key "aT". */
enum class AdAdapterType(val systemName: String) {
    REWARDED_INTERSTITIAL("rewardedInterstitial"),
}
