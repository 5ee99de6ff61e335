/*
 * Declares the registry of external proxy factories and permission providers. Both are added one
 * at a time, and factories are looked up either all for an ad type or singly by sdk id, ad type
 * and implementation id.
 */
package com.elvelin.inventory.navidad.o7.services

import com.elvelin.inventory.api.adapter.AdProviderPermissions
import com.elvelin.inventory.api.adapter.AdProviderProxyFactory
import com.elvelin.inventory.api.core.AdTypes

/** Registry of the external ad-provider proxy factories and permission providers. */
interface AdProviderService {
    fun retrieveExternalSdkFactories(adType: AdTypes): List<AdProviderProxyFactory>
    /**
     * Returns null when no registered factory matches all three values.
     */
    fun retrieveExternalSdkFactories(sdkId: String, adType: AdTypes, implementationId: String): AdProviderProxyFactory?
    fun addExternalSdkFactory(factory: AdProviderProxyFactory)
    fun addExternalPermissionsProvider(provider: AdProviderPermissions)
    fun retrieveExternalPermissionsProviders(): List<AdProviderPermissions>
}
