package com.elvelin.inventory.api.o7.legislation

/** The privacy law that covers the user: GDPR (EU consent), CCPA (US do-not-sell) or none. */
enum class JurisdictionZones {
    GDPR,
    CCPA,
    NONE,
}
