// Stand-in for the TradPlus SDK (com.tradplus.ads.*), which serves ads only from its own servers: what the stand-in classes share.
// The test setting, the network check and main-looper posting.
package com.tradplus.ads.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import com.tradplus.ads.base.adapter.nativead.TPNativeAdView;
import com.tradplus.ads.base.bean.TPAdError;

public final class StandIn {
    /** The test setting: what the next load serves. Null: a stand-in ad named after its placement;
     *  an Integer: a failure with that code (its message from {@link #nextErrorMessage}); a
     *  TPNativeAdView: a native ad with those fields. Each load takes it once. */
    public static Object next;
    public static String nextErrorMessage = "Stand-in error";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandIn() {}

    public static void post(Runnable r) { MAIN.post(r); }

    /** Takes the test setting, or decides from the network: null means the load succeeds. */
    public static TPAdError failure(Context context) {
        Object n = next;
        if (n instanceof Integer) { next = null; return new TPAdError((Integer) n, nextErrorMessage); }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return new TPAdError(7, "network error: no connection");
        return null;
    }

    public static TPNativeAdView nativeView(String placementId) {
        if (next instanceof TPNativeAdView) { TPNativeAdView v = (TPNativeAdView) next; next = null; return v; }
        TPNativeAdView v = new TPNativeAdView();
        v.setTitle("Stand-in ad " + placementId);
        v.setSubTitle("Served by the TradPlus stand-in");
        v.setCallToAction("Open");
        return v;
    }
}
