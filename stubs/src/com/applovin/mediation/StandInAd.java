// Stand-in for the AppLovin MAX SDK (com.applovin.*): the ad object the stand-in loads hand out.
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;

public final class StandInAd implements MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final MaxNativeAd nativeAd;
    private boolean destroyed;

    public StandInAd(String adUnitId, MaxAdFormat format, MaxNativeAd nativeAd) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.nativeAd = nativeAd;
    }

    @Override public String getAdUnitId() { return adUnitId; }
    @Override public MaxAdFormat getFormat() { return format; }
    /**
     * This stub gives a fixed network name, while a real loaded ad reports the network that served
     * it.
     */
    @Override public String getNetworkName() { return "Stand-in"; }
    @Override public MaxNativeAd getNativeAd() { return nativeAd; }

    public boolean isDestroyed() { return destroyed; }
    public void destroy() { destroyed = true; }
}
