/*
 * Keeps a registry of ad-provider proxy factories, one map per supported ad type keyed by the pair
 * of sdkId and implementationId, plus a list of permission providers. Factories are added and
 * looked up through getList, which routes each ad type to its map.
 */
package com.elvelin.inventory.navidad.o7.services

import com.elvelin.inventory.api.adapter.AdProviderPermissions
import com.elvelin.inventory.api.adapter.AdProviderProxyFactory
import com.elvelin.inventory.api.core.AdTypes
import kotlin.Pair
import javax.inject.Inject

internal class AdProviderServiceImpl @Inject constructor() : AdProviderService {

    private val bannerProxyProviders = HashMap<Pair<String, String>, AdProviderProxyFactory>()
    private val interstitialProxyProviders = HashMap<Pair<String, String>, AdProviderProxyFactory>()
    private val rewardedProxyProviders = HashMap<Pair<String, String>, AdProviderProxyFactory>()
    private val nativeProxyProviders = HashMap<Pair<String, String>, AdProviderProxyFactory>()
    private val splashProxyProviders = HashMap<Pair<String, String>, AdProviderProxyFactory>()
    private val mrecProxyProviders = HashMap<Pair<String, String>, AdProviderProxyFactory>()
    private val autoNewsProxyProviders = HashMap<Pair<String, String>, AdProviderProxyFactory>()
    private val manualNewsProxyProviders = HashMap<Pair<String, String>, AdProviderProxyFactory>()
    private val dreamBubbleProxyProviders = HashMap<Pair<String, String>, AdProviderProxyFactory>()

    private val externalPermissionsProviders = ArrayList<AdProviderPermissions>()


    /**
     * Returns a snapshot copy of the factories for adType, so later registrations do not change a
     * list already handed out.
     */
    override fun retrieveExternalSdkFactories(adType: AdTypes): List<AdProviderProxyFactory> {
        return getList(adType).values.toList()
    }

    override fun retrieveExternalSdkFactories(sdkId: String, adType: AdTypes, implementationId: String): AdProviderProxyFactory? {
        return getList(adType)[Pair(sdkId, implementationId)]
    }

    override fun addExternalSdkFactory(factory: AdProviderProxyFactory) {
        // A second factory with the same ad type, sdkId and implementationId replaces the first.
        getList(factory.adType)[Pair(factory.sdkId, factory.implementationId)] = factory
    }

    override fun addExternalPermissionsProvider(provider: AdProviderPermissions) {
        externalPermissionsProviders.add(provider)
    }

    override fun retrieveExternalPermissionsProviders(): List<AdProviderPermissions> {
        // Returns the backing list itself, so providers added afterwards show up in a list the
        // caller already holds.
        return externalPermissionsProviders
    }

    /**
     * Only the listed ad types are supported; any other type makes adding, listing and looking up
     * factories throw UnsupportedOperationException carrying the type's id.
     */
    private fun getList(adType: AdTypes): MutableMap<Pair<String, String>, AdProviderProxyFactory> {
        return when (adType) {
            AdTypes.BANNER -> bannerProxyProviders
            AdTypes.INTERSTITIAL -> interstitialProxyProviders
            AdTypes.REWARDED -> rewardedProxyProviders
            AdTypes.NATIVE -> nativeProxyProviders
            AdTypes.SPLASH -> splashProxyProviders
            AdTypes.MREC -> mrecProxyProviders
            AdTypes.AUTO_NEWS -> autoNewsProxyProviders
            AdTypes.MANUAL_NEWS -> manualNewsProxyProviders
            AdTypes.DREAM_BUBBLE -> dreamBubbleProxyProviders
            else -> throw UnsupportedOperationException("Unrecognized ad type ${adType.id}")
        }
    }
}
