// Stand-in for the TradPlus SDK (com.tradplus.ads.*), which serves ads only from its own servers: a loaded native ad.
package com.tradplus.ads.base.bean;

import com.tradplus.ads.base.adapter.nativead.TPNativeAdView;

public class TPBaseAd {
    private final TPNativeAdView nativeView;

    public TPBaseAd(TPNativeAdView nativeView) { this.nativeView = nativeView; }

    public TPNativeAdView getTpNativeView() { return nativeView; }
}
