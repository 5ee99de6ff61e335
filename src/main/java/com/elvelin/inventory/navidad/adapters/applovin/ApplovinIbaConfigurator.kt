package com.elvelin.inventory.navidad.adapters.applovin

import com.applovin.sdk.AppLovinPrivacySettings
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.di.global.NavidadRuntime

/**
 * Hands the user's privacy choices to the applovin SDK before each load: the consent (once the app
 * gave one) and the do-not-sell flag. Child-directed apps never get here, since their applovin
 * adapters are disabled. [ibaStatus] tells the filters whether interest-based ads are allowed.
 */
object ApplovinIbaConfigurator {

    private const val NETWORK_NAME = "applovin"

    /** Whether interest-based ads are allowed for applovin, as of the last load; null before it. */
    @Volatile
    var ibaStatus: Boolean? = null
        private set

    fun setApplovinPrivacy(appServices: AppServices) {
        val context = NavidadRuntime.applicationContext
        val privacyService = appServices.privacyService
        privacyService.getUserConsent().value?.let { AppLovinPrivacySettings.setHasUserConsent(it.consent, context) }
        privacyService.getDoNotSell().value?.let { AppLovinPrivacySettings.setDoNotSell(it, context) }
        ibaStatus = appServices.legislationService.getVendorInfo(NETWORK_NAME).isIbaAllowed()
    }
}
