// Stand-in for the TradPlus SDK (com.tradplus.ads.*): the banner view; a load shows a plain banner named after its placement.
package com.tradplus.ads.open.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.tradplus.ads.base.StandIn;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

public class TPBanner extends FrameLayout {
    private BannerAdListener listener;
    private boolean destroyed;

    public TPBanner(Context context) { super(context); }

    public void setAdListener(BannerAdListener listener) { this.listener = listener; }

    public void loadAd(String placementId) {
        StandIn.post(() -> {
            if (destroyed || listener == null) return;
            TPAdError error = StandIn.failure(getContext());
            if (error != null) {
                listener.onAdLoadFailed(error);
                return;
            }
            // The label has no click handler, so this stub never calls onAdClicked, which TradPlus
            // reports when a user taps the ad.
            TextView label = new TextView(getContext());
            label.setText("TradPlus stand-in banner " + placementId);
            label.setTextColor(Color.WHITE);
            label.setBackgroundColor(Color.rgb(120, 40, 80));
            label.setGravity(Gravity.CENTER);
            removeAllViews();
            addView(label);
            TPAdInfo info = new TPAdInfo(placementId);
            listener.onAdLoaded(info);
            listener.onAdImpression(info);
        });
    }

    public void onDestroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }
}
