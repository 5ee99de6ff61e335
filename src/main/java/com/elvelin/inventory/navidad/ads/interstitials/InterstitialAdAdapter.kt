package com.elvelin.inventory.navidad.ads.interstitials

import com.elvelin.inventory.navidad.core.adapters.FullpageAdAdapter

/**
 * Interstitial adapters are shown full page through [FullpageAdAdapter.showNewAd].
 */
interface InterstitialAdAdapter : FullpageAdAdapter
