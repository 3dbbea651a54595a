/*
 * Entry point for requesting ads for a placement. It makes sure the SDK instance is initialized,
 * starts logger timing, and hands the request to NexDKAdapter as the SuggestedApps ad unit. Any
 * throwable raised along the way is caught and reported in the background instead of reaching the
 * caller.
 */
package com.appnext.suggestedappswider

import android.content.Context
import androidx.annotation.Keep
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.adapter.NexDKAdapter
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import com.appnext.nexdk.domain.model.AdUnitType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Keep
class AppnextSuggestedAppsWiderLoader {

    companion object {

        @JvmStatic
        @Keep
        fun loadAds(
            context: Context,
            placementId: String,
            postback: String?,
            suggestedAppsWiderLoaderCallbacks: AppnextSuggestedAppsWiderLoaderCallbacks?
        ) {
            // Catching Throwable stops errors as well as exceptions here. The callbacks are not
            // invoked on this path.
            try {
                val sdkInstance = AppnextSDK.instance
                // When the instance is not yet initialized, it logs an error, calls initialize
                // with this context, and then continues with the load in the same call.
                if (!sdkInstance.isInitialized) {
                    AppLogger.e("Appnext", "SDK not Initilized loadAds")
                    sdkInstance.initialize(context)
                }
                AppLogger.startTimer()
                AppLogger.logTimerEvent("loadAds")
                // A null postback is sent as "", and the final argument is always null.
                NexDKAdapter.loadByAdUnit(
                    context,
                    placementId,
                    postback ?: "",
                    suggestedAppsWiderLoaderCallbacks,
                    AdUnitType.SuggestedApps,
                    null
                )
            } catch (throwable: Throwable) {
                // Report the failure in the background
                GlobalScope.launch(Dispatchers.IO) {
                    // This runs on the IO dispatcher without blocking the caller. A throwable with
                    // a null message is reported with the text "null", because toString is called
                    // on the nullable message.
                    val report = CrashReport(
                        methodName = "AppnextSuggestedAppsWiderLoader_loadAds",
                        message = throwable.message.toString()
                    )
                    sendReport(report)
                }
            }
        }
    }
}
