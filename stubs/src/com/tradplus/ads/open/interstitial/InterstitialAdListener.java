// Stand-in for the TradPlus SDK (com.tradplus.ads.*): interstitial events.
package com.tradplus.ads.open.interstitial;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

public interface InterstitialAdListener {
    void onAdLoaded(TPAdInfo adInfo);
    void onAdClicked(TPAdInfo adInfo);
    void onAdImpression(TPAdInfo adInfo);
    void onAdFailed(TPAdError error);
    void onAdClosed(TPAdInfo adInfo);
    void onAdVideoStart(TPAdInfo adInfo);
    void onAdVideoEnd(TPAdInfo adInfo);
    void onAdVideoError(TPAdInfo adInfo, TPAdError error);
}
