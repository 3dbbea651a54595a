// Stand-in for the AppLovin MAX SDK entry point: initialization reports ready on the main looper.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static AppLovinSdk instance;
    private boolean initialized;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        StandIn.attach(context);
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    /**
     * Ignores the configuration, SDK key included, and always succeeds on the next main-looper
     * turn, unlike the real SDK, which initializes with that key.
     */
    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        StandIn.post(() -> {
            initialized = true;
            if (listener != null) listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }

    public boolean isInitialized() { return initialized; }
}
