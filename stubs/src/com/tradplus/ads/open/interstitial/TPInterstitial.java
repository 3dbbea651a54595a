// Stand-in for the TradPlus SDK (com.tradplus.ads.*): the interstitial; a show opens a full-screen dialog with a Close button.
package com.tradplus.ads.open.interstitial;

import android.app.Activity;
import android.content.Context;
import com.tradplus.ads.base.StandIn;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

public class TPInterstitial {
    private final Context context;
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean ready;

    public TPInterstitial(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) { this.listener = listener; }

    public void loadAd() {
        StandIn.post(() -> {
            if (listener == null) return;
            TPAdError error = StandIn.failure(context);
            if (error != null) { listener.onAdFailed(error); return; }
            ready = true;
            listener.onAdLoaded(new TPAdInfo(placementId));
        });
    }

    public boolean isReady() { return ready; }

    public void showAd(Activity activity, String sceneId) {
        if (!ready || listener == null) return;
        ready = false;
        InterstitialAdListener l = listener;
        TPAdInfo info = new TPAdInfo(placementId);
        StandIn.showFullScreen(activity, "TradPlus stand-in interstitial " + placementId, () -> l.onAdClosed(info));
        l.onAdImpression(info);
    }

    public void onDestroy() {
        ready = false;
        listener = null;
    }
}
