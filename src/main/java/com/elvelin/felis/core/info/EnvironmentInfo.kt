package com.elvelin.felis.core.info

/** Facts about the app, the SDK and the user's environment. */
interface EnvironmentInfo {
    val startupTime: Long
    val platform: String
    val appId: String
    val backendAppId: String
    val appNameCompact: String
    val appInstallerPackageName: String
    val appToken: String
    val appVersionCode: Long
    val appVersionName: String
    val appBuildType: AppBuildType
    val appBuildFlavor: String?
    val libraryVersion: String
    val userAgentName: String
    val appLanguage: String
    val countryCode: String
    val appStoreGroup: String
    val publisherId: String
    val deviceInfo: DeviceInfo
    val appSpecifiedOrientation: AppSpecifiedOrientation
    val advertisingIdInfo: AdvertisingIdInfo
    val certificateFingerprint: String?

    /** Waits for the advertising id refresh under way, if any. */
    suspend fun requireAdvertisingIdInfo(): AdvertisingIdInfo

    fun addAdvertisingIdInfoListener(listener: AdvertisingIdInfoListener)

    /** True only in the first run of the app after install (or after its data was cleared). */
    suspend fun isFirstLaunch(): Boolean

    fun interface AdvertisingIdInfoListener {
        fun onAdvertisingIdInfoRefreshed(info: AdvertisingIdInfo)
    }
}

/** What felis' own parts use besides [EnvironmentInfo]. */
interface EnvironmentInfoInternal : EnvironmentInfo {
    val internalStoragePath: String

    /** Appended to [platform], e.g. "-x" gives "android-x"; null removes it. */
    fun setPlatformSuffix(suffix: String?)
}

/** The advertising id; [id] is null where there is none (no Play services, or no access). */
data class AdvertisingIdInfo(val id: String?, val isLimitAdTrackingEnabled: Boolean)

/** The app's build type, from the felis_app_build_type string (any case). */
enum class AppBuildType { DEBUG, RELEASE }

enum class AppSpecifiedOrientation { PORTRAIT, LANDSCAPE }
