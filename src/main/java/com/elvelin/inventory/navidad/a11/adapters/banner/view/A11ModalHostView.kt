package com.elvelin.inventory.navidad.a11.adapters.banner.view

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.elvelin.inventory.api.a11.A11AdSize
import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.a11.A11MrecSize
import kotlin.math.roundToInt

/**
 * The view an app puts in its layout for a banner or MREC; the ad's view is shown inside it. Its
 * size follows the ad size it is given.
 */
class A11ModalHostView(context: Context) : FrameLayout(context) {
    /** The most height an inline adaptive banner may take, in px; 0 for no limit. */
    private var maxHeightPx = 0

    fun applyAdSize(adSize: A11AdSize) {
        val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        val (width, height) = when (adSize) {
            A11BannerAdSize.Standard -> dp(320) to dp(50)
            is A11BannerAdSize.AnchoredAdaptive -> (adSize.widthDp?.let(::dp) ?: match) to wrap
            is A11BannerAdSize.InlineAdaptive -> (adSize.widthDp?.let(::dp) ?: match) to wrap
            A11MrecSize -> dp(A11MrecSize.widthDp) to dp(A11MrecSize.heightDp)
        }
        maxHeightPx = ((adSize as? A11BannerAdSize.InlineAdaptive)?.maxHeightDp)?.let(::dp) ?: 0
        layoutParams = layoutParams?.apply {
            this.width = width
            this.height = height
        } ?: LayoutParams(width, height)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val unlimited = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
        val heightSpec = if (maxHeightPx > 0 && (unlimited || MeasureSpec.getSize(heightMeasureSpec) > maxHeightPx)) {
            MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST)
        } else heightMeasureSpec
        super.onMeasure(widthMeasureSpec, heightSpec)
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()
}
