/*
 * Collects the app, device, network, privacy and user values that go into a real-time-bidding
 * request, along with fixed request constants. Most getters read live state each time they are
 * called, either from services taken from AppServices at construction or from the Context passed
 * to the call. The fixed values and requestId are set once per instance. Consent-sensitive values
 * (doNotTrack, gender, yearOfBirth and per-bidder consents) share one gate: the placement must be
 * IBA and the vendor info for the network must allow IBA. The class is open, so subclasses can
 * override protocols and impressionExtension.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.payloadprovider

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import androidx.preference.PreferenceManager
import com.elvelin.felis.core.util.getStringSafe
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.CreativeApi
import com.elvelin.inventory.api.core.CreativeApiVersion
import com.elvelin.inventory.api.o7.legislation.AgeGateState
import com.elvelin.inventory.api.o7.legislation.JurisdictionZones
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbRequestImpressionTypes
import com.elvelin.inventory.navidad.adapters.rtb.creative.CreativeSizesUtils
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import com.elvelin.inventory.navidad.core.common.getUserCountryCodeBlocking
import com.elvelin.inventory.renderer.api.A11Renderer
import com.elvelin.sirius.api.UserConsent
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

open class RtbParameterProvider(
    appServices: AppServices,
    private val adNetworkName: String,
    private val isIbaPlacement: Boolean,
    rtbImpressionExtension: Map<String, Any>?,
    @JvmField val bidFloor: Double?,
    creativeApis: List<CreativeApi>?,
) {

    val publisherName = "examplepublisher"

    val publisherDomain = "examplepublisher.example"

    private val legislationService = appServices.legislationService

    private val persistenceService = appServices.persistenceService

    private val environmentInfo = appServices.appContextService.environmentInfo

    private val publisherProvidedSignalsContext = appServices.publisherProvidedSignalsContext

    private val privacyService = appServices.privacyService

    val impId = "1"

    val devicePlatform = "android"

    val javaScriptSupport = 1

    val bannerPositionOnScreen = 1

    val videoPositionOnScreen = 7

    val maxExchangeTimeMillis = 1500

    /**
     * Read once at construction, so a later change to the default locale is not reflected in this
     * instance.
     */
    val browserLanguage: String = Locale.getDefault().language

    /**
     * Generated once per instance, so every read on the same provider returns the same id; a new
     * id needs a new instance.
     */
    val requestId: String = UUID.randomUUID().toString()

    val libraryVersion = "3.2.1"

    val rendererVersion: String = A11Renderer.getVersion()

    val mimes = listOf("video/mp4")

    open val protocols = intArrayOf(
        CreativeApiVersion.PROTOCOL_VAST_1_0.id,
        CreativeApiVersion.PROTOCOL_VAST_1_0_WRAPPER.id,
        CreativeApiVersion.PROTOCOL_VAST_2_0.id,
        CreativeApiVersion.PROTOCOL_VAST_2_0_WRAPPER.id,
        CreativeApiVersion.PROTOCOL_VAST_3_0.id,
        CreativeApiVersion.PROTOCOL_VAST_3_0_WRAPPER.id,
        CreativeApiVersion.PROTOCOL_VAST_4_0.id,
        CreativeApiVersion.PROTOCOL_VAST_4_0_WRAPPER.id,
        CreativeApiVersion.PROTOCOL_VAST_4_1.id,
        CreativeApiVersion.PROTOCOL_VAST_4_1_WRAPPER.id,
        CreativeApiVersion.PROTOCOL_VAST_4_2.id,
        CreativeApiVersion.PROTOCOL_VAST_4_2_WRAPPER.id
    )

    /**
     * A null extension becomes an empty map, so consumers never see null here.
     */
    open val impressionExtension: Map<String, Any> = rtbImpressionExtension ?: emptyMap()

    /**
     * Groups creative APIs by networkId and merges the bannerApi values of all entries for that
     * network, dropping duplicates while keeping first-seen order. For example, entries [3,5] and
     * [5,6] for one network become [3,5,6]. The result is null when no creativeApis were given.
     */
    val bannerApis = creativeApis?.run {
        groupBy { it.networkId }.mapValues { it.value.map { it.bannerApi }.flatten().toSet().toList() }
    }

    /**
     * Same grouping and deduplication as bannerApis, applied to each entry's videoApi values.
     */
    val videoApis = creativeApis?.run {
        groupBy { it.networkId }.mapValues { it.value.map { it.videoApi }.flatten().toSet().toList() }
    }

    fun getApplicationName(context: Context) = (context.applicationInfo).run {
        // A non-zero label resource is resolved through the Context, so it is localized; otherwise
        // the raw nonLocalizedLabel is used.
        if (labelRes == 0) nonLocalizedLabel.toString() else context.getString(labelRes)
    }

    fun getPackageName(context: Context) = context.packageName

    /**
     * Reverses the dot-separated package segments, for example "com.example.app" becomes
     * "app.example.com".
     */
    fun getApplicationDomain(context: Context) =
        context.packageName.split(".").reversed().joinToString(".")

    fun getBrowserUserAgent(context: Context?): String = WebSettings.getDefaultUserAgent(context)

    /**
     * Returns 0 only when the placement is IBA and the vendor info for adNetworkName allows IBA;
     * otherwise it returns 1. The check is re-evaluated on every read.
     */
    val doNotTrack: Int
        get() {
            val vendorInfo = legislationService.getVendorInfo(adNetworkName)
            return if (isIbaPlacement && vendorInfo.isIbaAllowed()) 0 else 1
        }

    val limitAdTracking: Int
        get() = doNotTrack

    fun getDeviceType(context: Context): Int {
        val screenLayout: Int = context.resources.configuration.screenLayout
        // Keeps only the screen-size bits of screenLayout. LARGE and any larger size report as a
        // tablet (5), and everything smaller reports as a phone (4).
        val screenSize: Int = screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        val isTablet: Boolean = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE
        return if (isTablet) DEVICE_TYPE_TABLET else DEVICE_TYPE_PHONE
    }

    fun getPixelsPerLinerInch(context: Context) = CreativeSizesUtils.getPixelPerLinearInch(context)

    fun getFullScreenPxHeight(context: Context?) = CreativeSizesUtils.getFullScreenPxSize(context).height

    fun getFullScreenPxWidth(context: Context?) = CreativeSizesUtils.getFullScreenPxSize(context).width

    val deviceHardwareVersion: String
        get() = Build.HARDWARE

    val deviceOSVersion: String
        get() = Build.VERSION.RELEASE

    val deviceOS: String
        get() = "android"

    val deviceModel: String
        get() = Build.MODEL

    val deviceMake: String
        get() = Build.MANUFACTURER

    val ifa: String?
        get() =
            if (adNetworkName != null && legislationService.getCanCollectAAID()) {
                environmentInfo.advertisingIdInfo?.id
            } else {
                ""
            }

    fun isChildDirected() = privacyService.isChildDirected

    val doNotSell: Boolean?
        get() = privacyService.getDoNotSell().value

    fun isTrackingAuthorized(): Boolean {
        // Tracking counts as authorized unless limit-ad-tracking is explicitly true, so missing
        // advertising ID info yields true.
        return !(environmentInfo.advertisingIdInfo?.isLimitAdTrackingEnabled == true)
    }

    val jurisdictionZone: JurisdictionZones
        get() = legislationService.getJurisdiction()

    /**
     * The IAB TCF string is read from default shared preferences only when the current user
     * consent jurisdiction is GDPR. It is null in any other jurisdiction or when the key is
     * absent.
     */
    fun getGdprIabTcfConsentString(context: Context): String? =
        if (privacyService.getUserConsent().value?.jurisdiction != UserConsent.Jurisdiction.GDPR) null
        else PreferenceManager.getDefaultSharedPreferences(context).getStringSafe("IABTCF_TCString", null)

    /**
     * The US privacy string is returned only when a do-not-sell value is known; if that value is
     * null, the stored string is ignored.
     */
    fun getCcpaIabUsPrivacyString(context: Context): String? =
        if (privacyService.getDoNotSell().value != null) PreferenceManager.getDefaultSharedPreferences(context).getStringSafe("IABUSPrivacy_String", null)
        else null

    val uid: String?
        get() = publisherProvidedSignalsContext.getUserId().value

    val paidUserFlag: Int?
        get() = publisherProvidedSignalsContext.isPaidUser().value?.let { if (it) true else false }?.let { if (it) 1 else 0 }

    val gender: String?
        get() {
            val vendorInfo = legislationService.getVendorInfo(adNetworkName)
            return if (isIbaPlacement && vendorInfo.isIbaAllowed()) {
                // Gender is sent uppercased, and only through the same IBA gate as doNotTrack.
                legislationService.getLegislationUserData(adNetworkName).gender?.uppercase()
            } else null
        }

    val yearOfBirth: Int?
        get() {
            val vendorInfo = legislationService.getVendorInfo(adNetworkName)
            return if (isIbaPlacement && vendorInfo.isIbaAllowed()) {
                // A year of birth of zero or below is treated as unknown and becomes null.
                legislationService.getLegislationUserData(adNetworkName).yearOfBirth.takeIf { it > 0 }
            } else null
        }

    val installedApps: List<String>
        get() = publisherProvidedSignalsContext.getInstalledApps().value ?: emptyList()

    fun getTagId(context: Context, adType: AdTypes): String {
        // Combines the package name, the lowercased ad type and the platform, for example
        // "com.example.app_rewarded_android".
        return getPackageName(context) + "_" + adType.name.lowercase() + "_" + devicePlatform
    }

    fun getDeviceConnectionType(context: Context): Int {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.getActiveNetwork()?.let { network ->
            connectivityManager.getNetworkCapabilities(network)?.let { networkCapabilities ->
                when {
                    // Cellular is checked before Wi-Fi, so a network with both transports reports
                    // 3. Wi-Fi alone reports 2. No active network, no capabilities or any other
                    // transport reports 0.
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 3
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
                    else -> CONNECTION_UNKNOWN
                }
            } ?: CONNECTION_UNKNOWN
        } ?: CONNECTION_UNKNOWN
    }

    val userCountry: String
        get() = ::getUserCountryCodeBlocking.invoke(persistenceService)

    /**
     * Lists the MRAID 1–3 ids and adds the Open Measurement id (7) only when omEnabled; takeIf
     * yields null otherwise, which filterNotNull removes.
     */
    fun getBannerApi(omEnabled: Boolean) = arrayOf(
        CreativeApiVersion.API_MRAID1.id,
        CreativeApiVersion.API_MRAID2.id,
        CreativeApiVersion.API_MRAID3.id,
        API_OPEN_MEASUREMENT_SDK.takeIf { omEnabled }
    ).filterNotNull().toIntArray()

    fun getConsentsForBidders(jurisdictionZone: JurisdictionZones, bidders: Map<String, RtbBidderPayload>): Map<String, Int>? {
        // Returns null when the current jurisdiction differs from the requested zone. Otherwise
        // each bidder is keyed by its payload networkId, not by its map key, with 1 or 0 from the
        // IBA gate. Bidders without a networkId are dropped. Duplicate networkIds collapse into
        // one entry with the same value.
        return takeIf { legislationService.getJurisdiction() == jurisdictionZone }
            ?.let {
                bidders
                    .map {
                        val networkId = it.value.networkId
                        networkId?.let {
                            val vendorInfo = legislationService.getVendorInfo(networkId)
                            networkId to (if (isIbaPlacement && vendorInfo.isIbaAllowed()) 1 else 0)
                        }
                    }
                    .filterNotNull()
                    .toMap()
            }
    }

    /**
     * Builds exactly the same id list as getBannerApi for the same omEnabled flag.
     */
    fun getVideoApi(omEnabled: Boolean) = arrayOf(
        CreativeApiVersion.API_MRAID1.id,
        CreativeApiVersion.API_MRAID2.id,
        CreativeApiVersion.API_MRAID3.id,
        API_OPEN_MEASUREMENT_SDK.takeIf { omEnabled }
    ).filterNotNull().toIntArray()

    fun getMobileCountryCodeAndMobileNetworkCode(context: Context): String? {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val mccMncString = telephonyManager.networkOperator
        // The first three digits of networkOperator are the MCC and the rest is the MNC.
        // Converting to Int drops leading zeros, so "310026" becomes "310-26". An empty operator
        // returns null.
        if (mccMncString.isNotEmpty()) {
            val mcc = mccMncString.substring(0, 3).toInt()
            val mnc = mccMncString.substring(3).toInt()
            return "$mcc-$mnc"
        }
        return null
    }

    fun isFullScreen(adType: AdTypes) =
        when (adType) {
            // Interstitial and rewarded ads are full screen (1); every other type is not (0).
            AdTypes.INTERSTITIAL,
            AdTypes.REWARDED -> IS_FULLSCREEN
            else -> IS_NOT_FULLSCREEN
        }

    fun isRewarded(adType: AdTypes) =
        when (adType) {
            // Only rewarded ads are flagged rewarded (1).
            AdTypes.REWARDED -> IS_REWARDED
            else -> IS_NOT_REWARDED
        }

    val deviceDate: String
        get() = SimpleDateFormat("d.M.yyyy", Locale.getDefault()).format(Calendar.getInstance().time)

    fun isAgeGatePassed(): Boolean = legislationService.getAgeGateState() == AgeGateState.PASSED

    fun getAppVersionName(context: Context) =
        runCatching { context.packageManager?.getPackageInfo(context.packageName, 0)?.versionName }
            .getOrDefault(null)

    fun getImpressionTypes(configuredImpressionTypes: List<RtbRequestImpressionTypes>?, adType: AdTypes) =
        configuredImpressionTypes ?: when (adType) {
            AdTypes.REWARDED -> listOf(RtbRequestImpressionTypes.VIDEO)
            else -> listOf(RtbRequestImpressionTypes.BANNER)
        }

    fun isSkippable(adType: AdTypes) =
        when (adType) {
            // Only rewarded ads are marked non-skippable.
            AdTypes.REWARDED -> false
            else -> true
        }

    companion object {

        /**
         * Unknown connection type.
         */
        private const val CONNECTION_UNKNOWN = 0

        /**
         * Open Measurement SDK API framework, added only when enabled.
         */
        private const val API_OPEN_MEASUREMENT_SDK = 7

        /**
         * Mobile or smartphone.
         */
        private const val DEVICE_TYPE_PHONE = 4

        /**
         * Tablet or handheld.
         */
        private const val DEVICE_TYPE_TABLET = 5

        /**
         * Integer flags that isRewarded and isFullScreen put into the request.
         */
        const val IS_REWARDED = 1
        const val IS_NOT_REWARDED = 0

        const val IS_FULLSCREEN = 1
        const val IS_NOT_FULLSCREEN = 0
    }
}
