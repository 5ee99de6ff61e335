package com.elvelin.inventory.navidad.o7.services

import android.app.Activity
import com.elvelin.inventory.api.core.LegislationData
import com.elvelin.inventory.api.o7.legislation.AgeGateState
import com.elvelin.inventory.api.o7.legislation.JurisdictionZones
import com.elvelin.inventory.navidad.a11.privacy.A11PrivacyService
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.sirius.api.UserConsent
import javax.inject.Inject

/**
 * Legislation from the app's privacy signals: a user-consent under GDPR makes the user a GDPR
 * user, a do-not-sell value a CCPA user. Interest-based ads need a non child-directed user and,
 * under GDPR, consent, under CCPA, no do-not-sell. The SDK gets no gender or year of birth.
 */
class LegislationServiceImpl @Inject constructor(
    private val privacyService: A11PrivacyService,
) : LegislationService {

    override fun applyLegislation(adNetwork: String, activity: Activity, data: LegislationData) {
        logger().debug("Legislation for $adNetwork: $data")
    }

    override fun getVendorInfo(name: String) = LegislationService.VendorInfo(isIbaAllowed())

    override fun getCanCollectAAID(): Boolean = privacyService.isChildDirected != true

    override fun getJurisdiction(): JurisdictionZones = when {
        privacyService.getUserConsent().value?.jurisdiction == UserConsent.Jurisdiction.GDPR -> JurisdictionZones.GDPR
        privacyService.getDoNotSell().value != null -> JurisdictionZones.CCPA
        else -> JurisdictionZones.NONE
    }

    override fun getLegislationUserData(name: String) = LegislationService.LegislationUserData()

    override fun getAgeGateState(): AgeGateState = when (privacyService.isChildDirected) {
        true -> AgeGateState.NOT_PASSED
        false -> AgeGateState.PASSED
        null -> AgeGateState.UNKNOWN
    }

    private fun isIbaAllowed(): Boolean = privacyService.isChildDirected != true && when (getJurisdiction()) {
        JurisdictionZones.GDPR -> privacyService.getUserConsent().value?.consent == true
        JurisdictionZones.CCPA -> privacyService.getDoNotSell().value != true
        JurisdictionZones.NONE -> true
    }
}
