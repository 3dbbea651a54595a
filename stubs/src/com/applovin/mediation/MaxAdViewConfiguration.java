// Stand-in for the AppLovin MAX SDK (com.applovin.*): banner configuration.
package com.applovin.mediation;

public class MaxAdViewConfiguration {
    public enum AdaptiveType { NONE, ANCHORED, INLINE }

    private final AdaptiveType adaptiveType;
    private final int inlineMaximumHeight;

    private MaxAdViewConfiguration(AdaptiveType type, int maxHeight) {
        this.adaptiveType = type;
        this.inlineMaximumHeight = maxHeight;
    }

    public AdaptiveType getAdaptiveType() { return adaptiveType; }
    public int getInlineMaximumHeight() { return inlineMaximumHeight; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private AdaptiveType type = AdaptiveType.NONE;
        private int maxHeight;

        public Builder setAdaptiveType(AdaptiveType type) { this.type = type; return this; }
        public Builder setInlineMaximumHeight(int heightDp) { this.maxHeight = heightDp; return this; }
        public MaxAdViewConfiguration build() { return new MaxAdViewConfiguration(type, maxHeight); }
    }
}
