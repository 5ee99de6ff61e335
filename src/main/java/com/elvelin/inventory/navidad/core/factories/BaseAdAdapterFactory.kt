/*
 * Gives AdAdapterFactory a declarative match: subclasses supply a network id and a set of
 * supported implementations, and isMatchingFactory accepts a request only when both agree.
 */
package com.elvelin.inventory.navidad.core.factories

import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls

/**
 * Basic abstraction for declarative implementation of [AdAdapterFactory].
 */
abstract class BaseAdAdapterFactory : AdAdapterFactory {

    abstract val adNetworkId: String?

    abstract val factoryImplementations: Set<AdAdapterFactoryImpls>

    override fun isMatchingFactory(adNetworkId: String, implementation: AdAdapterFactoryImpls): Boolean {
        if (this.adNetworkId == null) {
            logger().debug("No network was defined.")
            return false
        }

        // Network ids compare case-insensitively, so "ABC" matches "abc"; the requested
        // implementation must also be in the set, and a null id never matches.
        return adNetworkId.equals(this.adNetworkId, ignoreCase = true) &&
            factoryImplementations.contains(implementation)
    }
}
