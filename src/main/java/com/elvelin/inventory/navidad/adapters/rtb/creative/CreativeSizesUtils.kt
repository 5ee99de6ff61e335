package com.elvelin.inventory.navidad.adapters.rtb.creative

import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics

/** A creative size, in dp or px as the function that made it says. */
data class CreativeSize(val width: Int, val height: Int)

/** The sizes bid requests ask for: the standard banner and the full screen. */
object CreativeSizesUtils {
    private const val BANNER_WIDTH_DP = 320
    private const val BANNER_HEIGHT_DP = 50

    fun getBannerDipSize() = CreativeSize(BANNER_WIDTH_DP, BANNER_HEIGHT_DP)

    fun getFullScreenDipSize(context: Context): CreativeSize = metrics(context).let {
        CreativeSize((it.widthPixels / it.density).toInt(), (it.heightPixels / it.density).toInt())
    }

    fun getFullScreenPxSize(context: Context?): CreativeSize = metrics(context).let {
        CreativeSize(it.widthPixels, it.heightPixels)
    }

    fun getPixelPerLinearInch(context: Context): Int = metrics(context).densityDpi

    private fun metrics(context: Context?): DisplayMetrics =
        (context?.resources ?: Resources.getSystem()).displayMetrics
}
