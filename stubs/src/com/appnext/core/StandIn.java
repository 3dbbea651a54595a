// Stand-in for the Appnext ad units (com.appnext.adunits.*, com.appnext.core.*), which serve ads only from Appnext's servers:
// what the stand-in ad units share. A load answers on the main looper: offline it fails with a
// connection error; otherwise it serves what the test setting says, else an ad named after its placement.
package com.appnext.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public final class StandIn {
    /** The test setting: what the next load serves. Null: an ad named after its placement; a
     *  String: a failure with that message; an AppnextNativeApp: that native ad. Each load takes it once. */
    public static Object next;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandIn() {}

    public static void post(Runnable r) { MAIN.post(r); }

    /** Takes the test setting, or decides from the network: null means the load succeeds. */
    public static AppnextError failure(Context context) {
        Object n = next;
        if (n instanceof String) { next = null; return new AppnextError((String) n); }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return new AppnextError("Connection Error");
        return null;
    }
}
