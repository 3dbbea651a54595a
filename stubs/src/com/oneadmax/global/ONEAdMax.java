// Stand-in for the OneAdMax SDK (com.oneadmax.global), which serves ads only from its own servers:
// the privacy setters store their values and the getters read them back.
package com.oneadmax.global;

import android.content.Context;

public final class ONEAdMax {
    private static boolean gdprConsentAvailable;
    private static boolean childDirected;

    private ONEAdMax() {}

    public static void gdprConsentAvailable(boolean available) { gdprConsentAvailable = available; }
    public static boolean isGdprConsentAvailable() { return gdprConsentAvailable; }
    public static void tagForChildDirectedTreatment(Context context, boolean value) { childDirected = value; }
    public static boolean isChildDirected() { return childDirected; }
}
