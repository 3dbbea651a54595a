/*
 * Sends one stored analytics event through the SDK repository and returns whether the response was
 * successful. It starts SDK initialization first if needed, and any thrown error is logged,
 * reported in the background and turned into false.
 */
package com.appnext.nexdk.analytics.cache.utils

import android.content.Context
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.analytics.cache.roomentity.AnalyticsEvent
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class EventSender {
    /**
     * Used only to fire crash reports, so the caller never waits on report delivery.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())


    suspend fun sendEvent(analyticsEvent: AnalyticsEvent, context: Context): Boolean {
        // Runs on every call while the SDK reports itself uninitialized.
        if (!AppnextSDK.getInstance().isInitialized()) {
            AppLogger.e("Appnext", "SDK not Initilized sendEvent")
            AppnextSDK.getInstance().initialize(context)
        }

        return try {
            AppnextSDK.getInstance().sdkRepository.sendAnalyticsEvent(analyticsEvent).isSuccessful
        } catch (t: Throwable) {
            // Launched rather than awaited, so false is returned at once.
            scope.launch {
                val crashReport =
                    CrashReport(
                        methodName = "sendEvent",
                        message = t.message.toString()
                    )
                sendReport(crashReport)
            }
            AppLogger.e("EventSender", t.message.toString())
            false
        }
    }

}
