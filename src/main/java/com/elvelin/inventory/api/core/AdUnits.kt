package com.elvelin.inventory.api.core

/** One ad unit of the app: its format and the id it has in the inventory config. */
data class AdUnits(
    val type: AdTypes,
    val id: String,
)
