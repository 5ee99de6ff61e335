/*
 * Reports device, OS, memory, screen, battery and WebView details through the DeviceInfo
 * interface. Build-backed values are read fresh on every access, while total memory is queried
 * once from ActivityManager and then cached. The Context is injected lazily, so it is resolved
 * only when a context-backed property is first read. Screen, battery and WebView values are
 * rebuilt on each read.
 */
package com.elvelin.felis.core.info

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Point
import android.os.BatteryManager
import android.os.Build
import android.view.Display
import androidx.annotation.MainThread
import androidx.annotation.RequiresApi
import androidx.webkit.WebViewCompat
import com.elvelin.felis.core.util.getDisplayCompat
import dagger.Lazy
import javax.inject.Inject
import kotlin.math.max
import kotlin.math.roundToInt

class DeviceInfoImpl @Inject constructor(
    private val context: Lazy<Context>
) : DeviceInfo {

    override val manufacturer get() = Build.MANUFACTURER
    override val model get() = Build.MODEL
    override val osVersion get() = Build.VERSION.RELEASE
    override val osFullVersion get() = "Android OS ${Build.VERSION.RELEASE} / API-${Build.VERSION.SDK_INT} (${Build.ID}/${Build.VERSION.INCREMENTAL})"
    override val osSdk get() = Build.VERSION.SDK_INT
    /**
     * Build.SUPPORTED_ABIS is ordered by preference, so index 0 is the ABI the device favours.
     */
    override val cpuAbi get() = Build.SUPPORTED_ABIS[0]
    override val totalMemory: Int by lazy {
        val am = context.get().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        // totalMem is in bytes and two divisions by 1024 give MiB, e.g. 4294967296 bytes becomes
        // 4096.
        return@lazy (info.totalMem / 1024L / 1024L).toInt()
    }

    @MainThread
    override fun getApplicationUiScale(activity: Activity): Float {
        val display = activity.getDisplayCompat()
        val longestPhysicalSize = display.getLongestPhysicalSize()
        val longestRealSize = display.getLongestRealSize()
        return if (longestPhysicalSize > longestRealSize) {
            longestPhysicalSize.toFloat() / longestRealSize.toFloat()
        } else 1f
    }

    /**
     * Uses the longer edge so the result does not depend on orientation.
     */
    private fun Display.getLongestRealSize() = Point().let { size ->
        getRealSize(size)
        return@let max(size.x, size.y)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun Display.getLongestPhysicalSize() = with(mode) {
        return@with max(physicalWidth, physicalHeight)
    }

    override val screenProperties: ScreenProperties
        get() = with(context.get()) {
            val metrics = resources.displayMetrics
            val config = resources.configuration

            // Keeps only the screen size class bits of screenLayout.
            val screenLayout = config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

            // In any non-portrait orientation width and height are swapped, e.g. 2400x1080 in
            // landscape is reported as 1080x2400.
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                return@with ScreenProperties(
                    screenWidth = metrics.widthPixels,
                    screenHeight = metrics.heightPixels,
                    screenLayout = screenLayout,
                    screenDensity = metrics.densityDpi
                )
            } else {
                return@with ScreenProperties(
                    screenWidth = metrics.heightPixels,
                    screenHeight = metrics.widthPixels,
                    screenLayout = screenLayout,
                    screenDensity = metrics.densityDpi
                )
            }
        }

    override val batteryInfo: BatteryInfo
        get() {
            val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // A null receiver only returns the last sticky battery broadcast without registering
            // anything.
            val intent = context.get().registerReceiver(null, intentFilter)
            var level = 0f
            var charging = false
            if (intent != null) {
                val currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                val chargePlug: Int = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)

                // Missing extras yield 0, otherwise level over scale as a percentage, e.g. 45 of
                // 100 gives 45.
                level = if (currentLevel == -1 || scale == -1) {
                    0f
                } else (currentLevel.toFloat() / scale).times(100)

                // A full battery also counts as charging.
                charging =
                    chargePlug == BatteryManager.BATTERY_STATUS_CHARGING || chargePlug == BatteryManager.BATTERY_STATUS_FULL
            }
            // Rounds to the nearest percent, e.g. 3 of 7 gives 42.86 and becomes 43.
            return BatteryInfo(level.roundToInt(), charging)
        }

    override val webViewInfo: WebViewInfo?
        get() = WebViewCompat.getCurrentWebViewPackage(context.get())?.run {
            val active = versionName?.let {
                WebViewInfo(packageName, it)
            }
            return@run active
        }

}
