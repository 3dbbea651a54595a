// Stand-in for the TradPlus SDK (com.tradplus.ads.*), which serves ads only from its own servers: the SDK entry point; initialization reports success on the main looper.
package com.tradplus.ads.open;

import android.content.Context;
import com.tradplus.ads.base.StandIn;

public final class TradPlusSdk {
    public interface TradPlusInitListener {
        void onInitSuccess();
    }

    private static TradPlusInitListener initListener;
    private static String appId;

    private TradPlusSdk() {}

    public static String getSdkVersion() { return "13.0.0"; }

    public static String getAppId() { return appId; }

    public static void setTradPlusInitListener(TradPlusInitListener listener) { initListener = listener; }

    public static void initSdk(Context context, String id) {
        appId = id;
        TradPlusInitListener l = initListener;
        StandIn.post(() -> { if (l != null) l.onInitSuccess(); });
    }
}
