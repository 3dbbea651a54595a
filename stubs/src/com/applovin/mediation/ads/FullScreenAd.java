// Stand-in for the AppLovin MAX SDK (com.applovin.*): what the interstitial, rewarded and app-open ads share.
// A load answers on the main looper; a show opens a full-screen dialog with a Close button, and the
// callbacks follow what the user does.
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.StandInAd;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.sdk.StandIn;

abstract class FullScreenAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdListener listener;
    private StandInAd loaded;

    FullScreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() { return adUnitId; }

    void listen(MaxAdListener listener) { this.listener = listener; }

    public boolean isReady() { return loaded != null; }

    public void loadAd() {
        StandIn.post(() -> {
            MaxError error = StandIn.failure(null);
            if (error != null) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, error);
                return;
            }
            loaded = new StandInAd(adUnitId, format, null);
            if (listener != null) listener.onAdLoaded(loaded);
        });
    }

    public void showAd() { showAd(StandIn.currentActivity()); }

    public void showAd(Activity activity) {
        StandInAd ad = loaded;
        MaxAdListener l = listener;
        if (ad == null || activity == null || activity.isFinishing()) {
            if (l != null) StandIn.post(() -> l.onAdDisplayFailed(ad, new MaxAdapterError(MaxAdapterError.AD_NOT_READY.getCode(), "Ad not ready")));
            return;
        }
        loaded = null;
        StandIn.showFullScreen(activity, "Stand-in " + format.getLabel() + " ad " + adUnitId, () -> {
            if (l == null) return;
            // In this stub, closing a rewarded ad always grants one fixed reward of amount one,
            // unlike the SDK, which rewards only when the ad's completion rule is met.
            if (l instanceof MaxRewardedAdListener) ((MaxRewardedAdListener) l).onUserRewarded(ad, MaxReward.create(1, "reward"));
            l.onAdHidden(ad);
        });
        if (l != null) l.onAdDisplayed(ad);
    }

    public void destroy() {
        loaded = null;
        listener = null;
    }
}
