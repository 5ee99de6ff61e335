/*
 * Gathers app and device environment values (package, version, installer, build type, platform
 * string, locale, install token, first-launch flag) from resources, PackageManager and
 * SharedPreferences, mostly computing each one lazily on first read. Construction refreshes the
 * advertising ID and registers the instance on the application lifecycle. After a pause, the next
 * resume refreshes the advertising ID again and resets the locale-derived values. The platform
 * string depends on a mutable suffix, and setPlatformSuffix resets it. The first-launch flag is
 * read once from preferences on the storage dispatcher under a lock, then kept in memory.
 */
package com.elvelin.felis.core.info

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import androidx.core.content.edit
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.elvelin.felis.base.utils.logger
import com.elvelin.felis.core.applicationstate.ApplicationState
import com.elvelin.felis.core.di.annotation.AppPreferences
import com.elvelin.felis.core.di.annotation.StorageCoroutineDispatcher
import com.elvelin.felis.core.logger.LogMarker
import com.elvelin.felis.core.util.MutableLazy
import com.elvelin.felis.core.util.SignatureUtil
import com.elvelin.felis.core.util.getBooleanSafe
import com.elvelin.felis.core.util.getPackageInfoCompat
import com.elvelin.felis.core.util.getStringSafe
import com.elvelin.inventory.navidad.R
import java.io.File
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * [EnvironmentInfoInternal] implementation.
 */
class EnvironmentInfoImpl @Inject constructor(
    applicationState: ApplicationState,
    private val context: Context,
    private val advertisingIdInfoManager: AdvertisingIdInfoManager,
    @AppPreferences
    private val prefs: dagger.Lazy<SharedPreferences>,
    override val deviceInfo: DeviceInfo,
    @StorageCoroutineDispatcher
    private val storageDispatcher: CoroutineDispatcher
) : EnvironmentInfoInternal, DefaultLifecycleObserver {
    /**
     * Captured once, when the instance is constructed.
     */
    override val startupTime = System.currentTimeMillis()
    /**
     * Set by onPause. Because onResume does nothing while this is false, the first resume after
     * startup skips the refresh that init has already done.
     */
    private var appPaused = false
    /**
     * Appended verbatim with no separator, so any dash must be part of the suffix itself.
     */
    private var platformSuffix: String? = null

    // Cached first-launch flag, filled on the first call to isFirstLaunch().
    private var isFirstLaunch: Boolean? = null

    /**
     * Example: with rest id "staging" and suffix "-x" the result is "android-staging-x". With an
     * empty rest id and a null suffix it is "android".
     */
    private val _platform = MutableLazy {
        val platformEnvName = context.getString(R.string.felis_config_rest_id)

        val base = if (platformEnvName.isEmpty()) {
            "android"
        } else {
            "android-$platformEnvName"
        }

        platformSuffix?.let {
            "$base$it"
        } ?: base
    }

    override val platform by _platform

    override val appId by lazy {
        context.packageName
    }

    // Falls back to the package name when no override is configured
    override val backendAppId by lazy {
        context.getString(R.string.felis_backend_app_id_override).ifEmpty {
            appId
        }
    }

    override val appNameCompact: String
        get() = context.getString(
            R.string.felis_app_name_compact
        )

    /**
     * A thrown exception, a null result or an empty name all end as "unknown". API 30 and later
     * use getInstallSourceInfo, and older versions use the deprecated call.
     */
    override val appInstallerPackageName by lazy {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(appId).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(appId)
            }
        }.getOrNull()?.takeIf { it.isNotEmpty() } ?: "unknown"
    }

    /**
     * Generated on the first read and persisted, so later instances reuse the same token for as
     * long as the preferences survive.
     */
    override val appToken by lazy {
        prefs.get().getStringSafe(PREFS_KEY_APP_TOKEN, null) ?: run {
            val newToken = UUID.randomUUID().toString()
            prefs.get().edit {
                putString(PREFS_KEY_APP_TOKEN, newToken)
            }
            newToken
        }
    }

    /**
     * API 28 and later provide the full long version code. Any failure is logged and yields 1.
     */
    override val appVersionCode: Long by lazy {
        try {
            val pInfo: PackageInfo = context.packageManager.getPackageInfoCompat(context.packageName)

            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= 28) pInfo.longVersionCode else pInfo.versionCode.toLong()
        } catch (e: Exception) {
            logger().error(LogMarker.environmentInfo, "Error while retrieving version code", e)
            1L
        }
    }

    /**
     * PUBLICATION mode lets concurrent callers each run the block, but only the first result is
     * kept. A null versionName becomes "".
     */
    override val appVersionName: String by lazy(LazyThreadSafetyMode.PUBLICATION) {
        runCatching {
            val pInfo: PackageInfo = context.packageManager.getPackageInfoCompat(context.packageName)
            pInfo.versionName ?: ""
        }.getOrElse { e ->
            logger().error(LogMarker.environmentInfo, "Couldn't retrieve app version", e)
            ""
        }
    }

    override val appBuildType: AppBuildType by lazy {
        // valueOf throws IllegalArgumentException when the upper-cased resource text matches no
        // AppBuildType constant.
        AppBuildType.valueOf(context.getString(R.string.felis_app_build_type).uppercase(Locale.ROOT))
    }

    override val appBuildFlavor: String? by lazy {
        context.getString(R.string.felis_app_build_flavor).takeIf { it.isNotEmpty() }
    }

    override val libraryVersion: String
        get() = "3.2.1"

    /**
     * Built once, so it keeps the platform and version values from its first read even if
     * setPlatformSuffix changes the platform later.
     */
    override val userAgentName: String by lazy {
        "${appNameCompact}/$appVersionName ($backendAppId; $platform; $libraryVersion) (gzip)"
    }

    private val _appLanguage = MutableLazy {
        context.getString(R.string.o7feliscore_app_language)
    }
    override val appLanguage by _appLanguage

    private val _countryCode = MutableLazy {
        // Reads systemLocale. An empty country, as in a language-only locale, gives
        // UNKNOWN_COUNTRY_CODE.
        systemLocale.value.country.takeIf { it.isNotEmpty() } ?: UNKNOWN_COUNTRY_CODE
    }
    override val countryCode by _countryCode

    /**
     * Uses the system configuration rather than the app's resources. An empty list falls back to
     * Locale.getDefault(), and a null first entry throws IllegalStateException.
     */
    private val systemLocale = MutableLazy {
        val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
        if (locales.isEmpty) {
            logger().warn(LogMarker.environmentInfo, "ConfigurationCompat returned empty locales")
            Locale.getDefault()
        } else {
            locales[0] ?: error("Empty locale")
        }
    }

    override val appStoreGroup: String
        get() = context.getString(R.string.felis_app_store_group)

    override val publisherId: String
        get() = context.getString(R.string.felis_app_publisher_id)

    override val internalStoragePath by lazy {
        // Creates the directory on first access. The result of mkdirs is not checked.
        File(context.filesDir, ".elvelin").also { it.mkdirs() }.absolutePath
    }

    /**
     * The advertising ID is refreshed here because onResume skips the first resume.
     */
    init {
        advertisingIdInfoManager.refreshAdvertisingId()

        applicationState.lifecycle.addObserver(this)
    }

    override fun onResume(owner: LifecycleOwner) {
        if (!appPaused) return
        appPaused = false

        advertisingIdInfoManager.refreshAdvertisingId()

        refreshLocale()
    }

    override fun onPause(owner: LifecycleOwner) {
        appPaused = true
    }

    /**
     * Invalidates the locale together with both values built on it, so the country code cannot
     * outlive the locale it was read from.
     */
    private fun refreshLocale() {
        systemLocale.invalidate()
        _appLanguage.invalidate()
        _countryCode.invalidate()
    }

    /**
     * The new suffix is only applied because _platform is invalidated afterwards.
     */
    override fun setPlatformSuffix(suffix: String?) {
        logger().debug("Set platform suffix: $suffix")
        this.platformSuffix = suffix
        _platform.invalidate()
    }

    override val appSpecifiedOrientation: AppSpecifiedOrientation
        get() {
            // Every orientation other than landscape, including undefined, is reported as
            // PORTRAIT.
            return when (context.resources.configuration.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> AppSpecifiedOrientation.LANDSCAPE
                else -> AppSpecifiedOrientation.PORTRAIT
            }
        }

    override val advertisingIdInfo: AdvertisingIdInfo
        get() = advertisingIdInfoManager.advertisingIdInfo

    override suspend fun requireAdvertisingIdInfo(): AdvertisingIdInfo =
        advertisingIdInfoManager.requireAdvertisingIdInfo()

    override fun addAdvertisingIdInfoListener(listener: EnvironmentInfo.AdvertisingIdInfoListener) =
        advertisingIdInfoManager.addAdvertisingIdInfoListener(listener)

    /**
     * Returns only the first signature, or null when there is none.
     */
    override val certificateFingerprint: String?
        get() = SignatureUtil.getSignatures(context, context.packageName).firstOrNull()

    // Returns true if this is the first launch; the stored flag is cleared once it has been read as true
    override suspend fun isFirstLaunch(): Boolean {
        // We try to quick return the cached value
        isFirstLaunch?.let { return it }

        // otherwise, read and update the stored flag on the storage dispatcher.
        return withContext(storageDispatcher) {
            // The first check outside the lock can still see null while another caller is filling
            // the cache. Re-checking inside the lock makes only one caller read and clear the
            // stored flag.
            synchronized(this@EnvironmentInfoImpl) {
                // Try again in the synchronized block
                val cached = isFirstLaunch
                if (cached != null) {
                    cached
                } else {
                    // A missing key counts as a first launch. Writing false straight away means
                    // later app starts read false, while this instance keeps returning its cached
                    // true.
                    val isFirstLaunch = prefs.get().getBooleanSafe(PREFS_KEY_IS_FIRST_LAUNCH, true)
                    if (isFirstLaunch) {
                        prefs.get().edit {
                            putBoolean(PREFS_KEY_IS_FIRST_LAUNCH, false)
                        }
                    }
                    this@EnvironmentInfoImpl.isFirstLaunch = isFirstLaunch
                    isFirstLaunch
                }
            }
        }
    }

    companion object {
        private const val UNKNOWN_COUNTRY_CODE = "ZZ"

        /**
         * Unlike the other keys, this one is public, so code outside this class can refer to the
         * stored token's preference key.
         */
        const val PREFS_KEY_APP_TOKEN = "EnvironmentInfo.appToken"
        private const val PREFS_KEY_IS_FIRST_LAUNCH = "EnvironmentInfo.isFirstLaunch"
    }
}
