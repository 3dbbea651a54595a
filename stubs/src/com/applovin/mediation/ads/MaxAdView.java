// Stand-in for the AppLovin MAX SDK (com.applovin.*): banner view. Its context is the activity the SDK last saw
// started; a load shows a plain banner named after its ad unit.
package com.applovin.mediation.ads;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.StandInAd;
import com.applovin.sdk.StandIn;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final MaxAdViewConfiguration configuration;
    private MaxAdViewAdListener listener;
    private boolean destroyed;

    /**
     * This stub keeps the configuration but never uses it, so the banner ignores the adaptive type
     * and inline height that the SDK sizes the ad by.
     */
    public MaxAdView(String adUnitId, MaxAdViewConfiguration configuration) {
        super(StandIn.context());
        this.adUnitId = adUnitId;
        this.configuration = configuration;
    }

    public String getAdUnitId() { return adUnitId; }
    public MaxAdViewConfiguration getConfiguration() { return configuration; }

    public void setListener(MaxAdViewAdListener listener) { this.listener = listener; }

    /**
     * This stub fills the banner once per call, unlike the SDK, whose banner refreshes itself on a
     * timer by default.
     */
    public void loadAd() {
        StandIn.post(() -> {
            if (destroyed || listener == null) return;
            MaxError error = StandIn.failure(getContext());
            if (error != null) {
                listener.onAdLoadFailed(adUnitId, error);
                return;
            }
            removeAllViews();
            TextView label = new TextView(getContext());
            label.setText("Stand-in banner " + adUnitId);
            label.setTextColor(Color.WHITE);
            label.setBackgroundColor(Color.rgb(0, 110, 70));
            label.setGravity(Gravity.CENTER);
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            listener.onAdLoaded(new StandInAd(adUnitId, MaxAdFormat.BANNER, null));
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }
}
