package com.elvelin.inventory.api.core

/** The icon a game-wall grid ad shows for its app. */
data class AdIconData(
    val iconUrl: String,
)
