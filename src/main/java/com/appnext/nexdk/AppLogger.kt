/*
 * A debug logger and a simple stopwatch, both active only when BuildConfig.SHOW_LOGS is set, so
 * release builds neither print nor record anything. The three log methods pass straight to
 * android.util.Log. The timer expects startTimer first, which clears old events and sets the
 * baseline. Then each logTimerEvent records a mark, and stopAndPrintTimerEvents prints the total
 * and every mark before clearing the list.
 */
package com.appnext.nexdk

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

object AppLogger {
    // event name, time of the event, time since the previous event
    private val events = CopyOnWriteArrayList<Triple<String, Long, Long>>()
    /**
     * Both stay 0 until startTimer runs, so marks recorded or printed without it are measured from
     * the epoch rather than from a real start.
     */
    private var startTime: Long = 0
    private var previousTime: Long = 0

    fun d(tag: String, message: String) {
        if (BuildConfig.SHOW_LOGS) {
            Log.d(tag,message)
        }    }

    fun e(tag: String, message: String) {
        if (BuildConfig.SHOW_LOGS) {
            Log.e(tag,message)
        }    }

    fun i(tag: String, message: String) {
        if (BuildConfig.SHOW_LOGS) {
            Log.i(tag,message)
        }    }

    fun logTimerEvent(event: String) {
        try {
            if (BuildConfig.SHOW_LOGS) {
                val currentTime = System.currentTimeMillis()
                // Example: with previousTime 1000 and currentTime 1250, the stored triple holds
                // 1250 and a gap of 250, and 1250 becomes the baseline for the next mark.
                events.add(Triple(event, currentTime, currentTime - previousTime))
                previousTime = currentTime
            }
        } catch (e: Exception) {
            e("AppLogger ERROR", e.message.toString())
        }
    }

    fun startTimer() {
        if (BuildConfig.SHOW_LOGS) {
            events.clear()
            previousTime = System.currentTimeMillis()
            startTime = previousTime
        }
    }

    fun stopAndPrintTimerEvents() {
        try {
            val currentTime = System.currentTimeMillis()
            if (BuildConfig.SHOW_LOGS) {
                // The total runs from startTime to this call, so it also covers time after the
                // last recorded event.
                d("TIME_EVENT","Total execution time: ${currentTime - startTime} ms \n\n")
                events.forEach { event ->
                    d("TIME_EVENT","Time at ${event.first}: ${event.second - startTime} ms since start, ${event.third} ms since last event")
                }
                // Clearing means a second print with no new marks shows only a fresh total, still
                // measured from the old startTime.
                events.clear()
            }
        }
        catch (e: Exception) {
            e("AppLogger ERROR", e.message.toString())
        }
    }
}
