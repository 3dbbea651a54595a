// Stand-in for the Appnext ad units (com.appnext.adunits.*, com.appnext.core.*), which serve ads only from Appnext's servers:
// the banner view; a load shows a plain banner named after its placement.
package com.appnext.adunits.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.appnext.core.AppnextError;
import com.appnext.core.StandIn;
import com.appnext.nexdk.callbacks.AdCallbacks;

public class BannerView extends FrameLayout {
    private String placementId;
    private BannerSize size = BannerSize.SMALL_BANNER;
    private boolean smartBanner;

    public BannerView(Context context) { super(context); }

    public String getPlacementId() { return placementId; }
    public void setPlacementId(String placementId) { this.placementId = placementId; }
    public BannerSize getSize() { return size; }
    public void setSize(BannerSize size) { this.size = size; }
    public boolean isSmartBanner() { return smartBanner; }
    public void setSmartBanner(boolean smartBanner) { this.smartBanner = smartBanner; }

    /**
     * Size and smart-banner settings are stored but unused here, so the label fills whatever room
     * the layout gives, while the real Appnext banner lays out at its chosen size.
     */
    public void load(Context context, AdCallbacks callbacks) {
        StandIn.post(() -> {
            AppnextError error = StandIn.failure(context);
            if (error != null) {
                callbacks.onAdsLoadedError(error);
                return;
            }
            callbacks.onAdsLoadedSuccessfully();
            TextView label = new TextView(getContext());
            label.setText("Appnext stand-in banner " + placementId);
            label.setTextColor(Color.WHITE);
            label.setBackgroundColor(Color.rgb(200, 90, 0));
            label.setGravity(Gravity.CENTER);
            removeAllViews();
            addView(label);
            callbacks.onViewLoadedSuccessfully();
            callbacks.onAdImpressionReceived(placementId);
        });
    }
}
