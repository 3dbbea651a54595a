// Stand-in for the TradPlus SDK (com.tradplus.ads.*): the native loader. A load answers with the ad the test setting
// gives, else one named after its placement; a show renders it through the given render callback.
package com.tradplus.ads.open.nativead;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import com.tradplus.ads.base.StandIn;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.bean.TPBaseAd;

public class TPNative {
    private final Context context;
    private final String placementId;
    private NativeAdListener listener;
    private TPBaseAd loaded;

    public TPNative(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) { this.listener = listener; }

    public void loadAd() {
        StandIn.post(() -> {
            if (listener == null) return;
            TPAdError error = StandIn.failure(context);
            if (error != null) { listener.onAdLoadFailed(error); return; }
            loaded = new TPBaseAd(StandIn.nativeView(placementId));
            listener.onAdLoaded(new TPAdInfo(placementId), loaded);
        });
    }

    /**
     * This stub ignores container and sceneId and never adds the rendered view to the container,
     * unlike the TradPlus SDK, which shows the native ad inside the given container.
     */
    public void showAd(ViewGroup container, TPNativeAdRender render, String sceneId) {
        NativeAdListener l = listener;
        TPAdInfo info = new TPAdInfo(placementId);
        if (loaded == null) {
            if (l != null) l.onAdShowFailed(new TPAdError(-1, "no ad loaded"), info);
            return;
        }
        render.renderAdView(loaded.getTpNativeView());
        for (View v : render.getClickViews()) v.setOnClickListener(c -> { if (listener != null) listener.onAdClicked(info); });
        if (l != null) l.onAdImpression(info);
    }

    public void onDestroy() {
        loaded = null;
        listener = null;
    }
}
