// Stand-in for the AppLovin MAX SDK (com.applovin.*): ad formats and the adaptive banner size.
package com.applovin.mediation;

import android.content.Context;
import com.applovin.sdk.AppLovinSdkUtils;

public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 320, 50);
    public static final MaxAdFormat LEADER = new MaxAdFormat("LEADER", 728, 90);
    public static final MaxAdFormat MREC = new MaxAdFormat("MREC", 300, 250);
    public static final MaxAdFormat NATIVE = new MaxAdFormat("NATIVE", 0, 0);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER", 0, 0);
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED", 0, 0);
    public static final MaxAdFormat APP_OPEN = new MaxAdFormat("APPOPEN", 0, 0);

    private final String label;
    private final AppLovinSdkUtils.Size size;

    private MaxAdFormat(String label, int width, int height) {
        this.label = label;
        this.size = new AppLovinSdkUtils.Size(width, height);
    }

    public String getLabel() { return label; }
    public AppLovinSdkUtils.Size getSize() { return size; }

    /** The full screen width in dp, with the format's standard height. */
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        android.util.DisplayMetrics m = context.getResources().getDisplayMetrics();
        // The height stays the format's fixed height in this stub, whereas the SDK works out an
        // adaptive banner height for the screen width.
        return new AppLovinSdkUtils.Size(Math.round(m.widthPixels / m.density), size.getHeight());
    }

    @Override public String toString() { return label; }
}
