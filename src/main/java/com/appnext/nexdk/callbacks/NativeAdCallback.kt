package com.appnext.nexdk.callbacks

import com.appnext.core.AppnextError
import com.appnext.nexdk.domain.model.AppnextNativeApp

/** What a native ad load answers. */
interface NativeAdCallback {
    fun onNativeAdsReceivedError(appnextError: AppnextError)
    fun onNativeAdsReceivedSuccessful(nativeAdsApps: MutableList<AppnextNativeApp>)
}
