/*
 * Hands out a sequential event number stored in shared preferences. It increments the number under
 * a process-wide lock so that concurrent callers each get a distinct value. Any failure is
 * reported in the background and the method returns 0.
 */
package com.appnext.nexdk.analytics.managers.impl

import android.content.Context
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import com.appnext.nexdk.sharedpref.SharedPrefsSource
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal object AnalyticsEventCounterManager {
    fun getNextCounter(context: Context): Int {
        return try {
            // The lock makes the read, increment and write a single step; without it, two threads
            // could read the same value and both return it.
            synchronized(lock) {
                val sharedPrefs = SharedPrefsSource(context, Gson())

                // Read the current counter
                val counter = sharedPrefs.getEventCounter()

                // Reset counter if max value reached to prevent overflow
                val newCounter = if (counter == Int.MAX_VALUE) 1 else counter + 1
                sharedPrefs.setEventCounter(newCounter)
                newCounter
            }
        }catch (t: Throwable){
            GlobalScope.launch(Dispatchers.IO) {
                val report = CrashReport(
                    methodName = "AnalyticsEventCounterManager_getNextCounter",
                    message = t.localizedMessage.toString()
                )
                sendReport(report)
            }
            // This fallback value gives callers a number instead of an exception.
            0
        }
    }

    private val lock = Any()
}
