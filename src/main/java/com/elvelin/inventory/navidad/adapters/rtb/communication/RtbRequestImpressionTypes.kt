package com.elvelin.inventory.navidad.adapters.rtb.communication

/** The OpenRTB impression objects a bid request asks for. */
enum class RtbRequestImpressionTypes {
    VIDEO,
    BANNER,
}
