package com.elvelin.inventory.navidad.di.annotation

import javax.inject.Qualifier

/** Qualifiers of the adapter factories the registry tries after the explicit set. */
interface AdapterFactory {
    /** The fallback factory of external-network adapters. */
    @Qualifier
    @Retention(AnnotationRetention.RUNTIME)
    annotation class External

    /** The factory of external bidding (header bidding) adapters. */
    @Qualifier
    @Retention(AnnotationRetention.RUNTIME)
    annotation class ExternalBidding

    /** The factory of the RTB adapters. */
    @Qualifier
    @Retention(AnnotationRetention.RUNTIME)
    annotation class Rtb
}
