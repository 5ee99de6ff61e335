package com.elvelin.inventory.navidad.core.factories

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls

/** Builds the adapters of one ad network (see BaseAdAdapterFactory for the usual matching). */
interface AdAdapterFactory {
    fun isMatchingFactory(adNetworkId: String, implementation: AdAdapterFactoryImpls): Boolean

    /** Null when this factory has no adapter for the context's ad type. */
    fun createAdapter(creationContext: AdapterCreationContext): AdAdapter?
}
