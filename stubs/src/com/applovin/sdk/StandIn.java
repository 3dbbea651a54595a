// Stand-in for the AppLovin MAX SDK (com.applovin.*), which serves ads only from its own servers.
// This helper holds what the stand-in classes share: the test setting, the activity the SDK last
// saw in the foreground, the network check and the full-screen ad dialog.
package com.applovin.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import java.lang.reflect.Field;
import java.util.Map;

public final class StandIn {
    /** The test setting: what the next load serves. Null: a stand-in ad named after its ad unit;
     *  an Integer: a failure with that error code; a MaxNativeAd: that ad. Each load takes it once. */
    public static Object next;

    public static final int NO_NETWORK = -1009;
    static Context appContext;
    static Activity lastStarted;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandIn() {}

    static void attach(Context context) {
        if (appContext == context.getApplicationContext()) return;
        appContext = context.getApplicationContext();
        lastStarted = context instanceof Activity ? (Activity) context : resumedActivity();
        ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) { lastStarted = a; }
            @Override public void onActivityResumed(Activity a) { lastStarted = a; }
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) { if (lastStarted == a) lastStarted = null; }
        });
    }

    /** The activity already resumed when the SDK is first attached, from the app's ActivityThread. */
    private static Activity resumedActivity() {
        try {
            Object thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
            Field activities = thread.getClass().getDeclaredField("mActivities");
            activities.setAccessible(true);
            for (Object record : ((Map<?, ?>) activities.get(thread)).values()) {
                Field paused = record.getClass().getDeclaredField("paused");
                Field activity = record.getClass().getDeclaredField("activity");
                paused.setAccessible(true);
                activity.setAccessible(true);
                if (!paused.getBoolean(record)) return (Activity) activity.get(record);
            }
        } catch (ReflectiveOperationException ignored) {
            // No framework record to read: the SDK learns the activity at its next start.
        }
        return null;
    }

    public static Context context() { return lastStarted != null ? lastStarted : appContext; }
    public static Activity currentActivity() { return lastStarted; }

    public static void post(Runnable r) { MAIN.post(r); }

    /** Takes the test setting, or decides from the network: null means the load succeeds. */
    public static MaxError failure(Context context) {
        Object n = next;
        if (n instanceof Integer) { next = null; return new MaxAdapterError((Integer) n, "Stand-in error " + n); }
        Context c = context != null ? context : appContext;
        ConnectivityManager cm = c == null ? null : (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return new MaxAdapterError(NO_NETWORK, "No network");
        return null;
    }

    /** The native ad the test setting gives, else one named after the ad unit. */
    public static MaxNativeAd nativeAd(String adUnitId) {
        if (next instanceof MaxNativeAd) { MaxNativeAd ad = (MaxNativeAd) next; next = null; return ad; }
        return new MaxNativeAd.Builder().setTitle("Stand-in ad " + adUnitId).setBody("Served by the MAX stand-in").setCallToAction("Open").build();
    }

    /** A plain full-screen dialog over the activity, with a Close button. */
    public static Dialog showFullScreen(Activity activity, String name, Runnable onClose) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(20, 40, 90));
        TextView text = new TextView(activity);
        text.setText(name);
        text.setTextColor(Color.WHITE);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> { dialog.dismiss(); onClose.run(); });
        root.addView(text);
        root.addView(close);
        dialog.setContentView(root);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
