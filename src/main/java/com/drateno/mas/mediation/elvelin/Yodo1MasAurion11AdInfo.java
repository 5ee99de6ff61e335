package com.drateno.mas.mediation.elvelin;

/**
 * The Elvelin ad info in the form the mediation SDK's adapter fields take: revenue per impression,
 * its currency and its precision label.
 */
final class Yodo1MasAurion11AdInfo {
    /** The ad unit id the ad was loaded for. */
    final String adUnitId;
    final String adCallId;
    final String sdkAdapter;
    final String adNetworkName;
    final double revenue;
    final String currency;
    final String precision;

    Yodo1MasAurion11AdInfo(String adUnitId, String adCallId, String sdkAdapter, String adNetworkName,
                           double revenue, String currency, String precision) {
        this.adUnitId = adUnitId;
        this.adCallId = adCallId;
        this.sdkAdapter = sdkAdapter;
        this.adNetworkName = adNetworkName;
        this.revenue = revenue;
        this.currency = currency;
        this.precision = precision;
    }
}
