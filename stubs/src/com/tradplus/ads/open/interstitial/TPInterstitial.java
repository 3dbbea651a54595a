// Stand-in for the TradPlus SDK (com.tradplus.ads.*): the interstitial.
package com.tradplus.ads.open.interstitial;

import android.content.Context;
import com.tradplus.ads.base.FullScreenAd;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

public class TPInterstitial extends FullScreenAd {
    private InterstitialAdListener listener;

    public TPInterstitial(Context context, String placementId) { super(context, placementId); }

    public void setAdListener(InterstitialAdListener listener) { this.listener = listener; }

    @Override protected boolean listening() { return listener != null; }
    @Override protected void loaded(TPAdInfo info) { listener.onAdLoaded(info); }
    @Override protected void failed(TPAdError error) { listener.onAdFailed(error); }
    /**
     * A show reports only onAdImpression; this stub never sends onAdClicked or the video events
     * that TradPlus sends for real ads.
     */
    @Override protected void shown(TPAdInfo info) { listener.onAdImpression(info); }
    @Override protected void closed(TPAdInfo info) { if (listener != null) listener.onAdClosed(info); }

    @Override public void onDestroy() {
        super.onDestroy();
        listener = null;
    }
}
