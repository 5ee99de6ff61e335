/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdkUtils;

public interface MaxAd {
    MaxAdFormat getFormat();
    AppLovinSdkUtils.Size getSize();
    String getNetworkName();
    String getNetworkPlacement();
    String getPlacement();
    String getCreativeId();
    String getAdReviewCreativeId();
    double getRevenue();
    String getRevenuePrecision();
    String getDspName();
    String getDspId();
}
