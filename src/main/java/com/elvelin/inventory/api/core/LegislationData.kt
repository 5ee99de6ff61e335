package com.elvelin.inventory.api.core

import com.elvelin.inventory.api.o7.legislation.AgeGateState
import com.elvelin.inventory.api.o7.legislation.JurisdictionZones

/**
 * The legal state an ad network is initialized and loads under: the user's jurisdiction, the age
 * gate, and whether interest-based ads are allowed for this network and placement.
 */
data class LegislationData(
    val jurisdiction: JurisdictionZones,
    val ageGateState: AgeGateState,
    val isIbaAllowed: Boolean,
)
