// Stand-in for SafeDK instrumentation (com.safedk.*), which is injected into builds by its own tool:
// these calls only observe, so they do nothing.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public final class BrandSafetyUtils {
    private BrandSafetyUtils() {}

    public static void detectAdClick(Intent intent, String sdkPackage) {}
    public static void onWebViewPageStarted(String sdkPackage, WebView view, String url) {}
    public static void onWebViewPageFinished(String sdkPackage, WebView view, String url) {}
    public static void onWebViewReceivedError(String sdkPackage, WebView view, WebResourceRequest request, WebResourceError error) {}
    public static void onWebViewReceivedError(String sdkPackage, WebView view, int errorCode, String description, String failingUrl) {}
    public static void onShouldOverrideUrlLoading(String sdkPackage, WebView view, String url, boolean result) {}
    public static void onShouldOverrideUrlLoading(String sdkPackage, WebView view, WebResourceRequest request, boolean result) {}
}
