// Stand-in for SafeDK instrumentation (com.safedk.*), which is injected into builds by its own tool:
// resource loads are only observed, and a response passes through unchanged.
package com.safedk.android.analytics.brandsafety.creatives;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public final class CreativeInfoManager {
    private CreativeInfoManager() {}

    public static void onResourceLoaded(String sdkPackage, WebView view, String url) {}

    public static WebResourceResponse onWebViewResponseWithHeaders(String sdkPackage, WebView view, WebResourceRequest request, WebResourceResponse response) {
        return response;
    }
}
