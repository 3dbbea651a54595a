// Stand-in for the AppLovin MAX SDK privacy settings: the setters store, the getters read back.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private static boolean hasUserConsent;
    private static boolean doNotSell;
    private static boolean doNotSellSet;

    private AppLovinPrivacySettings() {}

    public static void setHasUserConsent(boolean consent) { hasUserConsent = consent; }
    public static boolean hasUserConsent(Context context) { return hasUserConsent; }
    public static void setDoNotSell(boolean value) { doNotSell = value; doNotSellSet = true; }
    public static boolean isDoNotSell(Context context) { return doNotSell; }
    public static boolean isDoNotSellSet(Context context) { return doNotSellSet; }
}
