/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppLovinSdkInitializationConfiguration {
    private final String sdkKey;
    private final String mediationProvider;
    /**
     * The mediation provider and test device ids are stored but never read here, so no device is
     * served test ads, unlike the AppLovin SDK.
     */
    private final List<String> testDeviceAdvertisingIds;

    private AppLovinSdkInitializationConfiguration(Builder builder) {
        sdkKey = builder.sdkKey;
        mediationProvider = builder.mediationProvider;
        testDeviceAdvertisingIds = Collections.unmodifiableList(new ArrayList<>(builder.testDeviceAdvertisingIds));
    }

    public static Builder builder(String sdkKey) { return new Builder(sdkKey); }

    public String getSdkKey() { return sdkKey; }

    public static final class Builder {
        private final String sdkKey;
        private String mediationProvider;
        private List<String> testDeviceAdvertisingIds = Collections.emptyList();

        private Builder(String sdkKey) { this.sdkKey = sdkKey; }

        public Builder setMediationProvider(String mediationProvider) {
            this.mediationProvider = mediationProvider;
            return this;
        }

        public Builder setTestDeviceAdvertisingIds(List<String> ids) {
            this.testDeviceAdvertisingIds = ids;
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() { return new AppLovinSdkInitializationConfiguration(this); }
    }
}
