// Stand-in for the AppLovin MAX SDK (com.applovin.*): native ad loader. A load answers on the main looper with the
// ad the test setting gives, else one named after the ad unit; render fills the binder's text views.
package com.applovin.mediation.nativeAds;

import android.view.View;
import android.widget.TextView;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.StandInAd;
import com.applovin.sdk.StandIn;
import java.util.ArrayList;
import java.util.List;

public class MaxNativeAdLoader {
    private final String adUnitId;
    private MaxNativeAdListener listener;
    private boolean destroyed;

    public MaxNativeAdLoader(String adUnitId) { this.adUnitId = adUnitId; }

    public void setNativeAdListener(MaxNativeAdListener listener) { this.listener = listener; }

    public void loadAd() {
        StandIn.post(() -> {
            if (destroyed || listener == null) return;
            MaxError error = StandIn.failure(null);
            if (error != null) {
                listener.onNativeAdLoadFailed(adUnitId, error);
                return;
            }
            listener.onNativeAdLoaded(null, new StandInAd(adUnitId, com.applovin.mediation.MaxAdFormat.NATIVE, StandIn.nativeAd(adUnitId)));
        });
    }

    /**
     * This stub fills only the title, body, advertiser and call-to-action text views, while the
     * SDK's render also places the icon, media and options views.
     */
    public boolean render(MaxNativeAdView view, MaxAd ad) {
        MaxNativeAd nativeAd = ad.getNativeAd();
        if (nativeAd == null) return false;
        List<View> clickable = new ArrayList<>();
        text(view.slot(view.binder.titleId), nativeAd.getTitle(), clickable);
        text(view.slot(view.binder.bodyId), nativeAd.getBody(), clickable);
        text(view.slot(view.binder.advertiserId), nativeAd.getAdvertiser(), clickable);
        text(view.slot(view.binder.ctaId), nativeAd.getCallToAction(), clickable);
        nativeAd.prepareForInteraction(clickable, view);
        return true;
    }

    private static void text(View slot, String value, List<View> clickable) {
        if (slot instanceof TextView) {
            ((TextView) slot).setText(value);
            clickable.add(slot);
        }
    }

    public void destroy(MaxAd ad) {
        if (ad instanceof StandInAd) ((StandInAd) ad).destroy();
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
