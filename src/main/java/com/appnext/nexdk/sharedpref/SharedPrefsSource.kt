/*
 * Persists SDK state in one private SharedPreferences file: an event counter, a user consent flag,
 * and per-placement strings for apps, filtered apps, params and postback. Each per-placement key
 * is built as prefix + adUnitType + placementId. Setters write through an editor, and getters fall
 * back to 0, false or "" when a key is missing or a read fails. Failures inside each try block are
 * caught; all but clearForNewSDK send a CrashReport from an IO coroutine, so none of them throws
 * to its caller. clearForNewSDK wipes the per-placement keys by substring match and keeps the
 * counter and consent.
 */
package com.appnext.nexdk.sharedpref

import android.content.Context
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import com.appnext.nexdk.domain.model.AdUnitType
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Storage for the SDK.
 */
internal class SharedPrefsSource(private val context: Context,private val gson: Gson) : IDataProvider {

    /**
     * Every key in this class lives in this one "SdkPrefs" file, so the companion prefixes are all
     * that keep the kinds of data apart.
     */
    private val preferences = context.getSharedPreferences("SdkPrefs", Context.MODE_PRIVATE)

    /**
     * Matches by substring, not by prefix, so any key containing "apps" goes too, including those
     * built with NEW_FILTERED_APPS or FILTERED_APPS. "event_counter" and "user_consent" contain
     * none of the four substrings, so the counter and consent survive.
     */
    override fun clearForNewSDK() {
        try {
            AppLogger.d("SDK_NEW_VERSION_CHECK","clearForNewSDK SharedPrefsSource")
            // filter builds a separate list of keys before any removal starts, so the removals
            // below don't change the collection being filtered.
            preferences.all.keys.filter {
                it.contains(APPS) || it.contains(POSTBACK) || it.contains(NEW_FILTERED_APPS) || it.contains(PARAMS)
            }.forEach {
                // Each key gets its own editor and a synchronous commit, so keys removed before a
                // failure stay removed.
                preferences.edit().remove(it).commit()
                AppLogger.d("SDK_NEW_VERSION_CHECK","remove key :$it")
            }
        } catch (e: Throwable) {

        }
    }

    /**
     * Stores the given value as is; any incrementing is the caller's job, e.g. read 4 with
     * getEventCounter and pass 5.
     */
    override fun setEventCounter(counter: Int) {
        try {
            preferences.edit().putInt(EVENT_COUNTER, counter).apply()
        } catch (e: Throwable) {
            // GlobalScope ties the report to no caller lifecycle, and Dispatchers.IO keeps it off
            // the calling thread. e.message.toString() yields "null" when the throwable has no
            // message.
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        methodName = "SharedPreferencesManager_setEventCounter",
                        message = e.message.toString()
                    )
                )
            }
        }
    }

    /**
     * Returns 0 both for a counter never set and for a failed read, so callers can't tell the two
     * apart.
     */
    override fun getEventCounter(): Int {
        return try {
            preferences.getInt(EVENT_COUNTER, 0)
        } catch (e: Throwable) {
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        methodName = "SharedPreferencesManager_getEventCounter",
                        message = e.message.toString()
                    )
                )
            }
            0
        }
    }

    /**
     * true means the edit was applied in memory; apply() queues the disk write and returns without
     * waiting for it. false only comes from an exception before or during these steps.
     */
    override fun setConsent(consent: Boolean): Boolean {
        return try {
            val editor = preferences.edit()
            editor.putBoolean(CONSENT_KEY, consent)
            editor.apply()
            // Runs for either consent value and only after the new value was put, so the gaid held
            // on the SDK instance is dropped on every successful consent change.
            AppnextSDK.getInstance().gaid = null
            true
        } catch (e: Throwable) {
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        methodName = "SharedPreferencesManager_setConsent",
                        message = e.message.toString()
                    )
                )
            }
            false
        }
    }

    override fun hasConsent(): Boolean {
        return try {
            // An unset consent reads as granted; one that can't be read counts as not given.
            preferences.getBoolean(CONSENT_KEY, true)
        } catch (e: Throwable) {
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        methodName = "SharedPreferencesManager_hasConsent",
                        message = e.message.toString()
                    )
                )
            }
            false
        }
    }

    /**
     * The key joins the parts with no separator: if adUnitType's string form were "X" and
     * placementId "7", the key is "postbackX7". The contains check skips opening an editor when
     * there is nothing to remove.
     */
    override fun clearPostback(adUnitType: AdUnitType, placementId: String) {
        try {
            val postbackKey = POSTBACK + adUnitType + placementId
            if (preferences.contains(postbackKey)) {
                val editor = preferences.edit()
                AppLogger.i("clear $POSTBACK","key = $POSTBACK + $adUnitType + $placementId")
                editor.remove(postbackKey).apply()
            }
        } catch (e: Throwable) {
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        methodName = "SharedPreferencesManager_clearPostback",
                        message = e.message.toString()
                    )
                )
            }
        }
    }

    /**
     * Uses the same key scheme as saveParams and getParams, so it removes exactly what saveParams
     * wrote for this pair.
     */
    override fun clearParams(adUnitType: AdUnitType, placementId: String) {
        try {
            val paramsKey = PARAMS + adUnitType + placementId
            if (preferences.contains(paramsKey)) {
                val editor = preferences.edit()
                AppLogger.i("clear $POSTBACK","key = $PARAMS + $adUnitType + $placementId")
                editor.remove(paramsKey).apply()
            }
        } catch (e: Throwable) {
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        methodName = "SharedPreferencesManager_clearParams",
                        message = e.message.toString()
                    )
                )
            }
        }
    }

    /**
     * Overwrites any earlier value for the same ad unit type and placement; getAppsNew reads it
     * back under the same key.
     */
    override fun saveAppsNew(apps: String, adUnitType: AdUnitType, placementId: String) {
        try {
            val editor = preferences.edit()
            val appsKey = APPS + adUnitType + placementId
            AppLogger.i("saveAppsToCache","key = $APPS + $adUnitType + $placementId")
            editor.putString(appsKey, apps)
            editor.apply()
        } catch (e: Throwable) {
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        methodName = "SharedPreferencesManager_saveAppsToCache",
                        message = e.message.toString()
                    )
                )
            }
        }
    }

    /**
     * Writes the key that getPostback reads and clearPostback removes, so the three must keep
     * building it the same way.
     */
    override fun savePostback(postback: String, adUnitType: AdUnitType, placementId: String) {
        try {
            val editor = preferences.edit()
            val postbackKey = POSTBACK + adUnitType + placementId
            AppLogger.i("saveAppsToCache","key = $POSTBACK + $adUnitType + $placementId")
            editor.putString(postbackKey, postback)
            editor.apply()
        } catch (e: Throwable) {
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        methodName = "SharedPreferencesManager_saveAppsToCache",
                        message = e.message.toString()
                    )
                )
            }
        }
    }

    /**
     * The stored string is kept as given; no parsing or checking happens here.
     */
    override fun saveParams(params: String, adUnitType: AdUnitType, placementId: String) {
        try {
            val editor = preferences.edit()
            val paramsKey = PARAMS + adUnitType + placementId
            AppLogger.i("saveParams","key = $PARAMS + $adUnitType + $placementId")
            editor.putString(paramsKey, params)
            editor.apply()
        } catch (e: Throwable) {
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        methodName = "SharedPreferencesManager_saveParams",
                        message = e.message.toString()
                    )
                )
            }
        }
    }

    /**
     * Uses the NEW_FILTERED_APPS prefix, the one getFilterAppsNew reads; FILTERED_APPS keys are
     * neither written nor read by this class.
     */
    override fun saveAppsFilterNew(apps: String, adUnitType: AdUnitType, placementId: String) {
        try {
            val editor = preferences.edit()
            val key = NEW_FILTERED_APPS + adUnitType + placementId
            AppLogger.i("saveAppsFilteredToCache","key = $NEW_FILTERED_APPS + $adUnitType + $placementId")
            editor.putString(key, apps)
            editor.apply()
        } catch (e: Throwable) {
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        methodName = "SharedPreferencesManager_saveAppsToCache",
                        message = e.message.toString()
                    )
                )
            }
        }
    }

    /**
     * Returns "" for a missing key, a stored null or a failed read, so an empty result doesn't
     * tell the caller which case happened.
     */
    override fun getAppsNew(adUnitType: AdUnitType, placementId: String): String {
        return try {
            preferences.getString(APPS + adUnitType + placementId, "") ?: ""
        } catch (e: Throwable) {
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        methodName = "SharedPreferencesManager_getAppsSentToWebViewFromCache",
                        message = e.message.toString()
                    )
                )
            }
            ""
        }
    }

    /**
     * Reads the key written by saveAppsFilterNew, with the same "" fallback as getAppsNew.
     */
    override fun getFilterAppsNew(adUnitType: AdUnitType, placementId: String): String {
        return try {
            preferences.getString(NEW_FILTERED_APPS + adUnitType + placementId, "") ?: ""
        } catch (e: Throwable) {
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        methodName = "SharedPreferencesManager_getAppsSentToWebViewFromCache",
                        message = e.message.toString()
                    )
                )
            }
            ""
        }
    }

    /**
     * Reads the key written by saveParams; "" means nothing usable is stored for this pair.
     */
    override fun getParams(adUnitType: AdUnitType, placementId: String): String {
        return try {
            preferences.getString(PARAMS + adUnitType + placementId, "") ?: ""
        } catch (e: Throwable) {
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        methodName = "SharedPreferencesManager_getParams",
                        message = e.message.toString()
                    )
                )
            }
            ""
        }
    }

    /**
     * Returns whatever savePostback last stored for this pair, or "" once clearPostback or
     * clearForNewSDK has removed it.
     */
    override fun getPostback(adUnitType: AdUnitType, placementId: String): String {
        return try {
            preferences.getString(POSTBACK + adUnitType + placementId, "") ?: ""
        } catch (e: Throwable) {
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        methodName = "SharedPreferencesManager_getPostback",
                        message = e.message.toString()
                    )
                )
            }
            ""
        }
    }

    /**
     * Key prefixes and fixed keys shared by all methods. Keys are plain concatenations and
     * clearForNewSDK matches by substring, so a new key containing "apps", "params" or "postback"
     * would also be wiped there.
     */
    companion object {

        const val POSTBACK = "postback"
        const val PARAMS = "params"
        const val APPS = "apps"
        const val NEW_FILTERED_APPS = "filtered_apps_new"
        const val FILTERED_APPS = "filtered_apps"
        const val EVENT_COUNTER = "event_counter"
        const val CONSENT_KEY = "user_consent"
    }
}
