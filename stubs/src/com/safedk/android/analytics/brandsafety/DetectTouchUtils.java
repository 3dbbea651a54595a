// Stand-in for SafeDK instrumentation (com.safedk.*), which is injected into builds by its own tool:
// touch detection only observes, so it does nothing.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;
import android.view.View;

public final class DetectTouchUtils {
    private DetectTouchUtils() {}

    public static void viewOnTouch(String sdkPackage, View view, MotionEvent event) {}
}
