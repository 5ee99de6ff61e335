/* Stand-in for the mediation SDK (outside code): how a format adapter's ads are priced. */
package com.drateno.mas.ad;

public enum Yodo1MasAdPriceType {
    /** Through the mediation waterfall of a network that mediates others. */
    Mediation,
    /** The network's own bid. */
    Bidding
}
