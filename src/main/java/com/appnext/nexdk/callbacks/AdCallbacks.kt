package com.appnext.nexdk.callbacks

import com.appnext.core.AppnextError

/** What a banner reports while it loads and shows. */
interface AdCallbacks {
    fun onAdClicked(packageName: String)
    fun onAdImpressionReceived(packageName: String)
    fun onAdsLoadedError(error: AppnextError)
    fun onAdsLoadedSuccessfully()
    fun onViewError(error: AppnextError)
    fun onViewLoadedSuccessfully()
}
