package com.elvelin.inventory.navidad.core.factories

import com.elvelin.inventory.navidad.core.adapters.filters.AdapterFilter
import com.elvelin.inventory.navidad.core.common.AdapterFilters
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import javax.inject.Inject

/**
 * Builds the filters an adapter config lists, in the listed order (the first matching filter is
 * the one reported). Ids that name no filter are logged and skipped.
 */
class AdAdapterFilterFactory @Inject constructor() {
    fun createInstanceList(adAdapterConfig: NavidAdConfig.AdAdapterConfig): List<AdapterFilter> =
        adAdapterConfig.acFilterList.mapNotNull { filterId ->
            val type = AdapterFilters.entries.firstOrNull { it.filterId == filterId }
            if (type == null) logger().warn("Unknown adapter filter $filterId")
            type?.let { AdapterFilter.create(it) }
        }
}
