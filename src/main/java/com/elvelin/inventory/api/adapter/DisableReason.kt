package com.elvelin.inventory.api.adapter

/** Why a network proxy is disabled. */
sealed class DisableReason {
    /** The app is child-directed and the network may not serve it. */
    data object ChildDirected : DisableReason()
}
