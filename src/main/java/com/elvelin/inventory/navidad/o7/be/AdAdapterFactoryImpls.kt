package com.elvelin.inventory.navidad.o7.be

/**
 * How an adapter is built, as the backend's "fI" value names it: DEFAULT (the network's own
 * adapter), TM (tail mediation), HB (header bidding) and HB_RENDERER (renders a bid won by
 * header bidding).
 */
enum class AdAdapterFactoryImpls {
    DEFAULT,
    TM,
    HB,
    HB_RENDERER;

    companion object {
        /** The constant named by the backend value, in any case; an unknown or empty value is DEFAULT. */
        fun convertFromBeToType(value: String): AdAdapterFactoryImpls =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: DEFAULT
    }
}
