package com.elvelin.inventory.navidad.ads.rewarded

import com.elvelin.inventory.navidad.core.adapters.FullpageAdAdapter

/**
 * Rewarded adapters are shown full page and report the earned reward through [invokeAdCompleted].
 */
interface RewardedAdAdapter : FullpageAdAdapter {
    fun invokeAdCompleted()
}
