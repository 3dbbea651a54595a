/*
 * Forwards JavaScript calls from a WebView page to the host's AdViewCallbacks, one method per
 * event. Page script can reach only methods marked @JavascriptInterface. Each call is passed on
 * unchanged, except that error messages arrive as plain strings and are wrapped in an AppnextError
 * first; the class keeps no state beyond the callbacks it was given.
 */
package com.appnext.suggestedappswider

import android.webkit.JavascriptInterface
import com.appnext.core.AppnextError
import com.appnext.nexdk.callbacks.AdViewCallbacks

/** The web page's "SuggestedApps" interface: hands its events on to the host's callbacks. */
class SuggestedAppWebAppInterface(private val callbacks: AdViewCallbacks) {
    @JavascriptInterface
    fun onAdClicked(packageName: String) = callbacks.onAdClicked(packageName)

    @JavascriptInterface
    fun onAdImpressionReceived(packageName: String) = callbacks.onAdImpressionReceived(packageName)

    @JavascriptInterface
    fun onAdsLoadedSuccessfully() = callbacks.onAdsLoadedSuccessfully()

    @JavascriptInterface
    fun onAdsLoadedError(message: String) = callbacks.onAdsLoadedError(AppnextError(message))

    @JavascriptInterface
    fun onViewLoadedSuccessfully() = callbacks.onViewLoadedSuccessfully()

    @JavascriptInterface
    fun onViewError(message: String) = callbacks.onViewError(AppnextError(message))
}
