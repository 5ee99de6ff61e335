/* Stand-in for the AppLovin SDK (outside code, no registry serves it): only the members the applovin adapters call. */
package com.applovin.mediation;

public final class MaxAdViewConfiguration {
    public enum AdaptiveType { NONE, ANCHORED, INLINE }

    private final AdaptiveType adaptiveType;
    private final int adaptiveWidth;
    private final int inlineMaximumHeight;

    private MaxAdViewConfiguration(Builder builder) {
        adaptiveType = builder.adaptiveType;
        adaptiveWidth = builder.adaptiveWidth;
        inlineMaximumHeight = builder.inlineMaximumHeight;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private AdaptiveType adaptiveType = AdaptiveType.NONE;
        private int adaptiveWidth = -1;
        private int inlineMaximumHeight = -1;

        public Builder setAdaptiveType(AdaptiveType type) { adaptiveType = type; return this; }

        public Builder setAdaptiveWidth(int widthDp) { adaptiveWidth = widthDp; return this; }

        public Builder setInlineMaximumHeight(int heightDp) { inlineMaximumHeight = heightDp; return this; }

        public MaxAdViewConfiguration build() { return new MaxAdViewConfiguration(this); }
    }
}
