package com.elvelin.inventory.navidad.adapters.rtb

import com.elvelin.inventory.api.core.CreativeApi

/** An adapter that tells bid requests which creative APIs its network renders. */
interface RtbDataConsumerAdapter {
    val creativeApis: CreativeApi?
}
