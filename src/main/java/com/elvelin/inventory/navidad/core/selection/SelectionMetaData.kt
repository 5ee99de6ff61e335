/*
 * Tags crash reports, per ad type, with the comma-joined provider ids of the adapters the next
 * selection mediates.
 */
package com.elvelin.inventory.navidad.core.selection

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.o7.services.BugsnagReporting

/** Crash-report metadata about the selection that is about to run. */
object SelectionMetaData {
    fun checkCurrentMediation(adAdapters: List<AdAdapter>, adUnit: AdUnits) {
        // The ids keep adapter order, and an empty adapter list gives an empty string.
        BugsnagReporting.addMetadataByAdType(
            "currentMediationFor",
            adAdapters.joinToString(",") { it.adProviderId },
            adUnit.type
        )
    }
}
