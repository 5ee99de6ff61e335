/*
 * Adds the adapter factories to the graph in two ways. The applovin direct and mediation factories
 * go into a multibound Set<AdAdapterFactory>, while the external, external-bidding and RTB
 * factories are each bound under their own qualifier, so a consumer asks for each by name. The
 * registry implementation is bound as the single AdAdapterRegistry that consumers of the graph
 * receive.
 */
package com.elvelin.inventory.navidad.di

import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.applovin.ApplovinAdAdapterFactory
import com.elvelin.inventory.navidad.adapters.applovin.mediation.ApplovinMediationFactory
import com.elvelin.inventory.navidad.adapters.bidding.ExternalBiddingAdAdapterFactory
import com.elvelin.inventory.navidad.adapters.external.ExternalAdAdapterFactory
import com.elvelin.inventory.navidad.adapters.rtb.RtbAdAdapterFactory
import com.elvelin.inventory.navidad.core.adapters.AdAdapterRegistry
import com.elvelin.inventory.navidad.core.adapters.AdAdapterRegistryImpl
import com.elvelin.inventory.navidad.core.factories.AdAdapterFactory
import com.elvelin.inventory.navidad.di.annotation.AdapterFactory
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoSet
import javax.inject.Singleton

/**
 * The adapter factories the registry tries: the networks' own (applovin, direct and mediated),
 * then external bidding, RTB and, last, any external network.
 */
@Module
internal object AdAdapterFactoryModule {
    @Provides
    @IntoSet
    fun provideApplovinFactory(appServices: AppServices): AdAdapterFactory = ApplovinAdAdapterFactory(appServices)

    @Provides
    @IntoSet
    fun provideApplovinMediationFactory(appServices: AppServices): AdAdapterFactory =
        ApplovinMediationFactory(appServices)

    /**
     * Without the qualifiers, Dagger would see three unqualified AdAdapterFactory bindings and
     * reject the graph as a duplicate binding; the set contribution above does not clash because
     * its type is Set<AdAdapterFactory>.
     */
    @Provides
    @AdapterFactory.External
    fun provideExternalFactory(factory: ExternalAdAdapterFactory): AdAdapterFactory = factory

    @Provides
    @AdapterFactory.ExternalBidding
    fun provideExternalBiddingFactory(factory: ExternalBiddingAdAdapterFactory): AdAdapterFactory = factory

    @Provides
    @AdapterFactory.Rtb
    fun provideRtbFactory(factory: RtbAdAdapterFactory): AdAdapterFactory = factory

    /**
     * One registry instance, so the yield optimizer factory and NavidadGraph.adAdapterRegistry()
     * hand out the same object.
     */
    @Provides
    @Singleton
    fun provideAdAdapterRegistry(registry: AdAdapterRegistryImpl): AdAdapterRegistry = registry
}
