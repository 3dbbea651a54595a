package com.appnext.nexdk.update

import android.content.Context
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.sharedpref.SharedPrefsSource
import com.google.gson.Gson

/** The web bundle versions: the last downloaded, the last that rendered, and the page's own. */
class ZipVersionManager(context: Context) {
    private val prefs = context.getSharedPreferences("ZipVersionPrefs", Context.MODE_PRIVATE)

    var lastDownloadedZipVersion: String
        get() = prefs.getString(LAST_DOWNLOADED, "") ?: ""
        set(value) = prefs.edit().putString(LAST_DOWNLOADED, value).apply()

    var lastWorkingZipVersion: String
        get() = prefs.getString(LAST_WORKING, "") ?: ""
        set(value) = prefs.edit().putString(LAST_WORKING, value).apply()

    var htmlReturnVersion: String
        get() = prefs.getString(HTML_RETURN, "") ?: ""
        set(value) = prefs.edit().putString(HTML_RETURN, value).apply()

    /** A new SDK version drops what the previous one stored, then records this version. */
    fun checkIfNewSDK(context: Context) {
        if (prefs.getString(SDK_VERSION, null) != CURRENT_SDK_VERSION) {
            AppLogger.d("SDK_NEW_VERSION_CHECK", "new SDK version $CURRENT_SDK_VERSION")
            SharedPrefsSource(context, Gson()).clearForNewSDK()
            prefs.edit().putString(SDK_VERSION, CURRENT_SDK_VERSION).apply()
        }
    }

    companion object {
        private const val CURRENT_SDK_VERSION = "3.0.0.12"
        private const val SDK_VERSION = "sdk_version"
        private const val LAST_DOWNLOADED = "last_downloaded_zip_version"
        private const val LAST_WORKING = "last_working_zip_version"
        private const val HTML_RETURN = "html_return_version"

        /** True when candidate is a higher dotted version than current; parts compare as numbers, missing ones as 0. */
        fun isNewVersion(candidate: String, current: String): Boolean {
            val a = candidate.split('.').map { it.trim().toIntOrNull() ?: 0 }
            val b = current.split('.').map { it.trim().toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(a.size, b.size)) {
                val x = a.getOrElse(i) { 0 }
                val y = b.getOrElse(i) { 0 }
                if (x != y) return x > y
            }
            return false
        }
    }
}
