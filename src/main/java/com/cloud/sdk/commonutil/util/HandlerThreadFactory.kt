/*
 * Keeps one started HandlerThread and one Handler per thread name, both created on first request
 * and reused afterwards. Every method synchronizes on the singleton, so the two maps change
 * together. Quitting one name or all names stops those threads after their queued messages run and
 * removes the cached entries, so a later request for that name starts a fresh thread.
 */
package com.cloud.sdk.commonutil.util

import android.os.Handler
import android.os.HandlerThread

object HandlerThreadFactory {

    private val handlerThreadMap = HashMap<String, HandlerThread>()
    private val handlerMap = HashMap<String, Handler>()

    @Synchronized
    private fun getHandlerThread(threadName: String): HandlerThread {
        var ht = handlerThreadMap[threadName]
        if (ht == null) {
            ht = HandlerThread(threadName)
            ht.start()
            handlerThreadMap[threadName] = ht
        }
        return ht
    }

    @Synchronized
    fun getHandler(threadName: String): Handler? {
        var handler = handlerMap[threadName]
        if (handler == null) {
            val handlerThread = getHandlerThread(threadName)
            val looper = handlerThread.looper
            // getLooper waits until the started thread has a looper and returns null only if the
            // thread is not alive; in that case nothing is cached and null is returned.
            if (looper != null) {
                handler = Handler(looper)
                handlerMap[threadName] = handler
            }
        }
        return handler
    }

    @Synchronized
    fun quitAllHandlerThreads() {
        for (handlerThread in handlerThreadMap.values) {
            handlerThread.quitSafely()
        }
        handlerThreadMap.clear()
        handlerMap.clear()
    }

    @Synchronized
    fun quitHandlerThread(threadName: String) {
        val handlerThread = handlerThreadMap[threadName]
        if (handlerThread != null) {
            handlerThread.quitSafely()
            handlerThreadMap.remove(threadName)
        }
        handlerMap.remove(threadName)
    }
}
