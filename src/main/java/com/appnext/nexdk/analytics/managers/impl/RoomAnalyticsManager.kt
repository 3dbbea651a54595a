/*
 * Records analytics events in the background. Each logEvent call starts a coroutine that first
 * checks that the SDK reports itself initialized. It then builds an AnalyticsEvent from the
 * caller's fields plus the advertising id, the next event counter, the last working zip version
 * and the current ad's placement, inserts it into the Room database and triggers a flush. Failures
 * are sent as crash reports and logged rather than thrown to the caller.
 */
package com.appnext.nexdk.analytics.managers.impl

import android.content.Context
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.analytics.cache.roomdatabase.AnalyticsDatabase
import com.appnext.nexdk.analytics.cache.roomentity.AnalyticsEvent
import com.appnext.nexdk.analytics.cache.utils.DBFlusher
import com.appnext.nexdk.analytics.managers.interfaces.IAnalyticsManager
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import com.appnext.nexdk.update.ZipVersionManager
import com.appnext.nexdk.utils.AppNextApiParamsProvider
import com.appnext.nexdk.utils.currentTime
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class RoomAnalyticsManager: IAnalyticsManager {
    /**
     * SupervisorJob keeps one failed event coroutine from cancelling the scope, so later logEvent
     * calls still run. A failure inside one is reported instead of reaching the thread.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob() + CoroutineExceptionHandler { _, t ->
        scope.launch { sendReport(CrashReport(methodName = "logEvent", message = t.message.toString())) }
        // The error is also logged; the report above runs in its own coroutine and does not delay
        // this line.
        AppLogger.e(TAG, t.message.toString())
    })


    override fun logEvent(
        context: Context,
        eventId: String,
        answer: String,
        action: String,
        layoutId: String,
        failureReason: String,
        moduleType: String,
        appPackageNameInstall: String,
        auid: String,
    ) {
        // This catch only sees failures in launching the coroutine; exceptions thrown inside its
        // body go to the scope's exception handler instead.
        try {
            scope.launch {
                // Events logged before initialization are dropped, not queued.
                if (!AppnextSDK.getInstance().isInitialized()) {
                    AppLogger.e(TAG, "SDK not Initilized logEvent")
                    return@launch
                }
                val gaid = AppNextApiParamsProvider.getGaid(context)
                // A sequential id from the shared counter, or 0 if reading or saving it failed.
                val newEventId = AnalyticsEventCounterManager.getNextCounter(context)
                val zipVersionManager = ZipVersionManager(context)
                val cachedZipVersionCode = zipVersionManager.lastWorkingZipVersion
                // The placement id falls back to an empty string when there is no current ad.
                val newEvent = AnalyticsEvent(
                    0,
                    eventId,
                    currentTime,
                    answer,
                    action,
                    gaid,
                    moduleType,
                    "",
                    failureReason,
                    newEventId,
                    appPackageNameInstall,
                    "3.0.0.12",
                    cachedZipVersionCode,
                    layoutId,
                    AppnextSDK.getInstance().sdkRepository.getCurrentAd()?.placementID ?: "",
                    auid
                )

                // The safe calls skip the insert when no database or DAO is returned; the flush
                // below still runs.
                AnalyticsDatabase.getDatabase(context)?.analyticsEventDao()?.insert(newEvent)

                DBFlusher.flushDB(context)
            }
        } catch (t: Throwable) {
            scope.launch {
                val report = CrashReport(
                    methodName = "logEvent",
                    message = t.message.toString()
                )
                sendReport(report)
            }
            AppLogger.e("", t.localizedMessage)
        }
    }

    companion object {
        private const val TAG = "Appnext"
    }
}
