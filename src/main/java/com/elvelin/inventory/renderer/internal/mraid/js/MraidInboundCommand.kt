package com.elvelin.inventory.renderer.internal.mraid.js

/** A call from the creative's mraid object to the app. */
sealed interface MraidInboundCommand {
    data object Close : MraidInboundCommand
    data object Expand : MraidInboundCommand
    data object CustomClose : MraidInboundCommand
    data class Open(val url: String) : MraidInboundCommand
    data object RewardGranted : MraidInboundCommand
    data object Unload : MraidInboundCommand
}
