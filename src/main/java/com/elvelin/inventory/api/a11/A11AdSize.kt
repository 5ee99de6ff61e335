package com.elvelin.inventory.api.a11

/** A size an ad host view is laid out for: a banner size or the MREC size. */
sealed interface A11AdSize

/** The banner sizes an app can ask for; a null width fills the container. */
sealed class A11BannerAdSize : A11AdSize {
    /** 320x50 dp. */
    data object Standard : A11BannerAdSize()

    /** Full-width banner whose height the network adapts to [widthDp]. */
    data class AnchoredAdaptive(val widthDp: Int?) : A11BannerAdSize()

    /** In-content banner of [widthDp], at most [maxHeightDp] high. */
    data class InlineAdaptive(val widthDp: Int?, val maxHeightDp: Int?) : A11BannerAdSize()
}

/** The fixed MREC size, 300x250 dp. */
data object A11MrecSize : A11AdSize {
    const val widthDp: Int = 300
    const val heightDp: Int = 250
}
