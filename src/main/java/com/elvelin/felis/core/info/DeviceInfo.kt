/*
 * Describes the device the app runs on: make and model, OS version and SDK level, CPU ABI, memory,
 * screen, battery and WebView (which may be null), plus a per-activity UI scale; the data classes
 * are the values it returns.
 */
package com.elvelin.felis.core.info

import android.app.Activity

/** Facts about the device. */
interface DeviceInfo {
    val manufacturer: String
    val model: String
    val osVersion: String
    val osFullVersion: String
    val osSdk: Int
    val cpuAbi: String
    /** Total memory in MiB. */
    val totalMemory: Int
    val screenProperties: ScreenProperties
    val batteryInfo: BatteryInfo
    val webViewInfo: WebViewInfo?

    fun getApplicationUiScale(activity: Activity): Float
}

data class ScreenProperties(val screenWidth: Int, val screenHeight: Int, val screenLayout: Int, val screenDensity: Int)

/** [level] in percent. */
data class BatteryInfo(val level: Int, val charging: Boolean)

data class WebViewInfo(val packageName: String, val versionName: String)
