/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.sdk;

public interface AppLovinAdRewardListener {
    void userRewardVerified(AppLovinAd ad, java.util.Map<String, String> response);
    void userOverQuota(AppLovinAd ad, java.util.Map<String, String> response);
    void userRewardRejected(AppLovinAd ad, java.util.Map<String, String> response);
    void validationRequestFailed(AppLovinAd ad, int errorCode);
}
