package com.elvelin.inventory.navidad.o7.services

import android.app.Activity
import com.elvelin.inventory.api.core.LegislationData
import com.elvelin.inventory.api.o7.legislation.AgeGateState
import com.elvelin.inventory.api.o7.legislation.JurisdictionZones

/** The legal state ad networks must follow, from the privacy signals the app set. */
interface LegislationService {
    /** Hands the network the legal state it is initialized with. */
    fun applyLegislation(adNetwork: String, activity: Activity, data: LegislationData)
    fun getVendorInfo(name: String): VendorInfo
    fun getCanCollectAAID(): Boolean
    fun getJurisdiction(): JurisdictionZones
    fun getLegislationUserData(name: String): LegislationUserData
    fun getAgeGateState(): AgeGateState

    /** What a network (vendor) may do with the user's data. */
    class VendorInfo(private val ibaAllowed: Boolean) {
        fun isIbaAllowed(): Boolean = ibaAllowed
    }

    /** User data a network may receive; a yearOfBirth of 0 means not known. */
    class LegislationUserData(val gender: String? = null, val yearOfBirth: Int = 0)
}
