package com.elvelin.inventory.api.core

/**
 * Banner sizes in dp that an adapter reports. MAX_ADAPTIVE takes the size the network measured,
 * so its dimensions are set when it is reported.
 */
enum class BannerAdSizes(var widthDp: Int, var heightDp: Int) {
    FIT_PARENT(-1, 50),
    NORMAL(320, 50),
    MAX_ADAPTIVE(0, 0),
}
