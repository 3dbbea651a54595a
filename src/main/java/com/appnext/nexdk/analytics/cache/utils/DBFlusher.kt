/*
 * Uploads the locally stored analytics events one by one and deletes each event only after it has
 * been sent successfully. flushDB starts the work on a shared background scope and suspends the
 * caller until a CompletableDeferred carries back the outcome. A companion-level Mutex makes
 * flushes run one after another, so a second call waits until the current pass finishes. Any
 * Throwable is logged, sent as a crash report and turned into a failed result.
 */
package com.appnext.nexdk.analytics.cache.utils

import android.content.Context
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.analytics.cache.roomdao.AnalyticsEventDao
import com.appnext.nexdk.analytics.cache.roomdatabase.AnalyticsDatabase
import com.appnext.nexdk.analytics.cache.roomentity.AnalyticsEvent
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DBFlusher {
    companion object {
        /**
         * Shared by every flushDB call, so only one flush at a time can read and delete rows.
         */
        private val mutex = Mutex()
        /**
         * The SupervisorJob keeps the scope usable for later flushes when one launched flush
         * fails.
         */
        private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

        // Completes with true when any event could not be sent or flushing failed.
        suspend fun flushDB(context: Context): Boolean {
            // Bridges the launched coroutine's result back to the suspended caller; the try and
            // the catch both complete it.
            val flushDBResult = CompletableDeferred<Boolean>()
            scope.launch {
                mutex.withLock {
                    try {
                        var hasEventsFailedCalling = false
                        // A null database or DAO leaves eventList null, so nothing is sent and the
                        // result is false.
                        val analyticsEventDao: AnalyticsEventDao? =
                            AnalyticsDatabase.getDatabase(context)?.analyticsEventDao()

                        //get DATA

                        val eventList = analyticsEventDao?.getAll()
                        if (!eventList.isNullOrEmpty()) {
                            val eventSender = EventSender()

                            // A failed send does not stop the loop: with three events where the
                            // second fails, the first and third are deleted, the second stays
                            // stored, and the result is true.
                            for (event: AnalyticsEvent in eventList) {
                                if (eventSender.sendEvent(event, context)) {
                                    analyticsEventDao?.delete(event)
                                } else {
                                    hasEventsFailedCalling = true
                                }
                            }
                        }
                        flushDBResult.complete(hasEventsFailedCalling)

                    } catch (t: Throwable) {
                        AppLogger.d("InitIssue", t.toString())
                        val crashReport =
                            CrashReport(
                                methodName = "DBFlusher_flushDB",
                                message = t.localizedMessage ?: "null"
                            )
                        sendReport(crashReport)
                        flushDBResult.complete(true)
                    }
                }
            }
            // Cancelling the caller does not cancel the launched flush, because it runs in its own
            // scope.
            return flushDBResult.await()
        }

    }
}
