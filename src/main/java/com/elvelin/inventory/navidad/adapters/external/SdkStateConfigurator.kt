package com.elvelin.inventory.navidad.adapters.external

import com.elvelin.inventory.api.core.LegislationData
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.o7.services.LegislationService
import java.util.concurrent.ConcurrentHashMap

/**
 * The IBA state of the statically integrated external networks, set at each load, and the legal
 * state a network's SDK is initialized with.
 */
internal object SdkStateConfigurator {

    private val ibaStatuses = ConcurrentHashMap<String, Boolean>()

    /** Whether the network's last load was allowed interest-based ads; null before its first load. */
    fun getAdapterIbaStatus(adNetworkName: String): Boolean? = ibaStatuses[adNetworkName]

    fun setIba(adNetworkName: String, ibaPlacement: Boolean, appServices: AppServices) {
        ibaStatuses[adNetworkName] = isIbaAllowed(adNetworkName, ibaPlacement, appServices.legislationService)
    }

    fun getLegislationData(name: String, ibaPlacement: Boolean, legislationService: LegislationService): LegislationData =
        LegislationData(
            jurisdiction = legislationService.getJurisdiction(),
            ageGateState = legislationService.getAgeGateState(),
            isIbaAllowed = isIbaAllowed(name, ibaPlacement, legislationService),
        )

    /** Only an IBA placement of a vendor the legislation allows gets interest-based ads. */
    private fun isIbaAllowed(name: String, ibaPlacement: Boolean, legislationService: LegislationService) =
        ibaPlacement && legislationService.getVendorInfo(name).isIbaAllowed()
}
