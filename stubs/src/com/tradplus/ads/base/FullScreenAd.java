// Stand-in for the TradPlus SDK (com.tradplus.ads.*): what the interstitial and rewarded ads share. A load
// answers on the main looper; a show opens a full-screen dialog with a Close button.
package com.tradplus.ads.base;

import android.app.Activity;
import android.content.Context;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

public abstract class FullScreenAd {
    private final Context context;
    protected final String placementId;
    private boolean ready;

    protected FullScreenAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    protected abstract boolean listening();
    protected abstract void loaded(TPAdInfo info);
    protected abstract void failed(TPAdError error);
    protected abstract void shown(TPAdInfo info);
    protected abstract void closed(TPAdInfo info);

    public void loadAd() {
        StandIn.post(() -> {
            if (!listening()) return;
            TPAdError error = StandIn.failure(context);
            if (error != null) { failed(error); return; }
            ready = true;
            loaded(new TPAdInfo(placementId));
        });
    }

    public boolean isReady() { return ready; }

    public void showAd(Activity activity, String sceneId) {
        if (!ready || !listening()) return;
        ready = false;
        TPAdInfo info = new TPAdInfo(placementId);
        // The MAX stand-in's full-screen dialog: MAX mediates TradPlus here.
        com.applovin.sdk.StandIn.showFullScreen(activity, "TradPlus stand-in " + getClass().getSimpleName() + " " + placementId, () -> closed(info));
        shown(info);
    }

    public void onDestroy() { ready = false; }
}
