// Stand-in for the Appnext ad units (com.appnext.adunits.*, com.appnext.core.*), which serve ads only from Appnext's servers:
// the native ad loader; a load serves one app named after its placement.
package com.appnext.adunits.nativeads;

import android.content.Context;
import com.appnext.core.AppnextError;
import com.appnext.core.StandIn;
import com.appnext.nexdk.callbacks.NativeAdCallback;
import com.appnext.nexdk.domain.model.AppnextNativeApp;
import java.util.ArrayList;
import java.util.List;

public class NativeAd {
    private String placementId;
    private int maxResults = 1;

    public String getPlacementId() { return placementId; }
    public void setPlacementId(String placementId) { this.placementId = placementId; }
    public void setMaxResults(int maxResults) { this.maxResults = maxResults; }

    public void loadAds(Context context, NativeAdCallback callback) {
        StandIn.post(() -> {
            AppnextError error = StandIn.failure(context);
            if (error != null) {
                callback.onNativeAdsReceivedError(error);
                return;
            }
            List<AppnextNativeApp> apps = new ArrayList<>();
            if (StandIn.next instanceof AppnextNativeApp) {
                apps.add((AppnextNativeApp) StandIn.next);
                StandIn.next = null;
            } else {
                for (int i = 0; i < maxResults; i++) {
                    apps.add(new AppnextNativeApp("stand-in-" + placementId + "-" + i, "Appnext stand-in " + placementId,
                            "Served by the Appnext stand-in", "Install", "Stand-in", "4.0", "", "", ""));
                }
            }
            callback.onNativeAdsReceivedSuccessful(apps);
        });
    }

    /** Reports a click; the stand-in only logs it. */
    public static void sendClickAndOpen(String bannerId, String placementId) {
        android.util.Log.d("AppnextStandIn", "click " + bannerId + " in " + placementId);
    }

    /** Reports an impression; the stand-in only logs it. */
    public static void sendImpression(String bannerId, String placementId) {
        android.util.Log.d("AppnextStandIn", "impression " + bannerId + " in " + placementId);
    }
}
