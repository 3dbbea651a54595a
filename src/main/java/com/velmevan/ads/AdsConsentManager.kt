/*
 * Runs a one-time ad privacy consent flow: an age gate first, then a GDPR or CCPA dialog chosen by
 * the user's country, or fixed defaults for other countries. It also pushes the resulting statuses
 * into the AppLovin and OneAdMax SDKs. initialize loads the three statuses from SharedPreferences
 * into shared fields. handleUserConsentFlow then either reports completion at once or opens the
 * age gate, whose adult answer leads to requestPrivacyConsentIfNeeded. Each answer is written
 * through saveConsent, and each path ends in AdsManager.onConsentFlowComplete; currentDialog
 * tracks the dialog on screen so that a new one replaces it.
 */
package com.velmevan.ads

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager

import androidx.appcompat.app.AlertDialog

import com.applovin.sdk.AppLovinPrivacySettings
import com.velmevan.calculator.R
import com.oneadmax.global.ONEAdMax

import java.util.Locale

object AdsConsentManager {
    
    private const val PREFS_NAME = "ads_manager_prefs"

    /**
     * These fields are written by initialize and saveConsent, and read by handleUserConsentFlow
     * and applyPrivacySettings, which treats -1 differently for each SDK.
     */
    var gdprConsentStatus = -1 // -1: Unknown, 0: Denied, 1: Accepted
    var coppaStatus = -1       // -1: Unknown, 0: Denied, 1: Accepted (Is Child Directed = Accepted)
    var ccpaStatus = -1        // -1: Unknown, 0: Allowed, 1: Opted out (Do Not Sell)

    /**
     * Set by showDialog and cleared by each button handler before it dismisses. The show methods
     * read it right after showDialog to bold the positive button.
     */
    internal var currentDialog: AlertDialog? = null

    /**
     * Matched against an uppercased country code, so SIM values such as "gb" match too.
     */
    private val gdprCountryCodes by lazy {
        setOf(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU",
            "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES",
            "SE", "GB", "UK", "IS", "LI", "NO"
        )
    }

    /**
     * Tries the SIM country, then the network country, each only if it has two letters, then the
     * default locale, then "us". The result may be lowercase, so the caller uppercases it.
     */
    @Suppress("DEPRECATION")
    private fun getUserCountry(context: Context): String {
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            tm.simCountryIso?.takeIf { it.length == 2 }
                ?: tm.networkCountryIso?.takeIf { it.length == 2 }
                ?: Locale.getDefault().country.takeIf { it.isNotEmpty() } ?: "us"
        } catch (e: Exception) {
            logDebug("Cannot get country from TelephonyManager: ${e.message}")
            Locale.getDefault().country.takeIf { it.isNotEmpty() } ?: "us"
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun logDebug(message: String) {
    }

    /**
     * Omitted arguments default to the current fields, so the fields are updated first. A value of
     * -1 is never persisted. For example, with gdpr -1 and coppa 0, saveConsent(prefs, ccpa = 0)
     * writes only coppa_status=0 and ccpa_status=0. apply() writes asynchronously.
     */
    @Synchronized
    private fun saveConsent(
        prefs: SharedPreferences,
        gdpr: Int = gdprConsentStatus,
        coppa: Int = coppaStatus,
        ccpa: Int = ccpaStatus
    ) {
        gdprConsentStatus = gdpr
        coppaStatus = coppa
        ccpaStatus = ccpa
        prefs.edit().apply {
            if (gdpr != -1) putInt("gdpr_status", gdpr)
            if (coppa != -1) putInt("coppa_status", coppa)
            if (ccpa != -1) putInt("ccpa_status", ccpa)
            apply()
        }
        logDebug("Consent updated: GDPR=$gdpr, COPPA=$coppa, CCPA=$ccpa")
    }

    /**
     * The positive answer means not child directed and continues to the regional step. The
     * negative answer ends the flow with every restrictive value.
     */
    private fun showAgeGateDialog(activity: Activity, prefs: SharedPreferences) {
        showDialog(
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.age_gate_title))
                .setMessage(activity.getString(R.string.age_gate_message))
                .setPositiveButton(
                    activity.getString(R.string.age_gate_positive),
                    { dialog, which -> onAgeGateConfirmed(prefs, activity, dialog, which) }
                )
                .setNegativeButton(
                    activity.getString(R.string.age_gate_negative),
                    { dialog, which -> onAgeGateDeclined(prefs, dialog, which) }
                ),
            activity
        )
        currentDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.typeface = Typeface.DEFAULT_BOLD
    }

    private fun onAgeGateConfirmed(
        prefs: SharedPreferences,
        activity: Activity,
        dialog: DialogInterface,
        @Suppress("UNUSED_PARAMETER") which: Int
    ) {
        // Cleared before the regional step, so showDialog does not try to dismiss this dialog as a
        // previous one.
        currentDialog = null
        // COPPA 0 is stored before a regional answer exists. If the app stops here, initialize
        // resets it so the age gate shows again.
        saveConsent(prefs, coppa = 0)
        dialog.dismiss()
        requestPrivacyConsentIfNeeded(activity, prefs)
    }

    private fun onAgeGateDeclined(
        prefs: SharedPreferences,
        dialog: DialogInterface,
        @Suppress("UNUSED_PARAMETER") which: Int
    ) {
        currentDialog = null
        // A child answer sets child directed, GDPR denied and CCPA opted out in one write, with no
        // regional dialog.
        saveConsent(prefs, coppa = 1, gdpr = 0, ccpa = 1)
        dialog.dismiss()
        AdsManager.onConsentFlowComplete()
    }

    /**
     * Allow stores CCPA 0; opt out stores 1, which applyPrivacySettings passes to AppLovin as
     * do-not-sell.
     */
    private fun showCcpaConsentDialog(activity: Activity, prefs: SharedPreferences) {
        showDialog(
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.ccpa_title))
                .setMessage(activity.getString(R.string.ccpa_message))
                .setPositiveButton(
                    activity.getString(R.string.ccpa_allow),
                    { dialog, which -> onCcpaAllow(prefs, dialog, which) }
                )
                .setNegativeButton(
                    activity.getString(R.string.ccpa_opt_out),
                    { dialog, which -> onCcpaOptOut(prefs, dialog, which) }
                ),
            activity
        )
        currentDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.typeface = Typeface.DEFAULT_BOLD
    }

    private fun onCcpaOptOut(
        prefs: SharedPreferences,
        dialog: DialogInterface,
        @Suppress("UNUSED_PARAMETER") which: Int
    ) {
        currentDialog = null
        saveConsent(prefs, ccpa = 1)
        // In the regional handlers, AdsManager is notified before the dialog is dismissed, while
        // the age gate handlers dismiss first.
        AdsManager.onConsentFlowComplete()
        dialog.dismiss()
    }

    private fun onCcpaAllow(
        prefs: SharedPreferences,
        dialog: DialogInterface,
        @Suppress("UNUSED_PARAMETER") which: Int
    ) {
        currentDialog = null
        saveConsent(prefs, ccpa = 0)
        AdsManager.onConsentFlowComplete()
        dialog.dismiss()
    }

    /**
     * Does nothing when the activity is null, finishing or destroyed, and then currentDialog keeps
     * its old value. Otherwise it dismisses a previous dialog that is still showing, logging any
     * failure, then creates, records and shows the new one.
     */
    private fun showDialog(builder: AlertDialog.Builder, activity: Activity? = null) {
        val currentActivity: Activity? = activity.takeIf { (it != null) && !it.isFinishing && !it.isDestroyed }
        currentActivity?.let {
            currentDialog?.let { previous ->
                runCatching { if (previous.isShowing) previous.dismiss() }
                    .onFailure { e ->
                        android.util.Log.e("AdsConsentManager", "Safe dismiss failed: ${e.message}")
                    }
            }
            currentDialog = builder.create().apply {
                // The owner lets the activity's destroy dismiss the dialog.
                setOwnerActivity(it)
                if (!it.isFinishing && !it.isDestroyed) show()
            }
        }
    }

    /**
     * Accept stores GDPR 1 and decline stores 0. Only 1 grants consent in applyPrivacySettings.
     */
    private fun showGdprConsentDialog(activity: Activity, prefs: SharedPreferences) {
        showDialog(
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.gdpr_title))
                .setMessage(activity.getString(R.string.gdpr_message))
                .setPositiveButton(
                    activity.getString(R.string.gdpr_accept),
                    { dialog, which -> onGdprAccept(prefs, dialog, which) }
                )
                .setNegativeButton(
                    activity.getString(R.string.gdpr_decline),
                    { dialog, which -> onGdprDecline(prefs, dialog, which) }
                ),
            activity
        )
        currentDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.typeface = Typeface.DEFAULT_BOLD
    }

    private fun onGdprAccept(
        prefs: SharedPreferences,
        dialog: DialogInterface,
        @Suppress("UNUSED_PARAMETER") which: Int
    ) {
        currentDialog = null
        saveConsent(prefs, gdpr = 1)
        AdsManager.onConsentFlowComplete()
        dialog.dismiss()
    }

    private fun onGdprDecline(
        prefs: SharedPreferences,
        dialog: DialogInterface,
        @Suppress("UNUSED_PARAMETER") which: Int
    ) {
        currentDialog = null
        saveConsent(prefs, gdpr = 0)
        AdsManager.onConsentFlowComplete()
        dialog.dismiss()
    }

    /**
     * Off the main thread, it reposts itself to the main looper and returns, so the fields are
     * read when the posted call runs.
     */
    fun applyPrivacySettings(context: Context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { applyPrivacySettings(context) }
            return
        }
        val childDirected = coppaStatus == 1
        val gdprConsent = gdprConsentStatus == 1
        val doNotSell = ccpaStatus == 1
        // AppLovin consent needs both GDPR acceptance and no child flag. With GDPR 1 and COPPA 1,
        // it is false, while OneAdMax still gets consent true and child directed true.
        val analyticsAllowed = gdprConsent && !childDirected
        
        // 1. Apply Applovin Privacy Settings
        try {
            // A GDPR status of -1 sends consent true to AppLovin. Do-not-sell is sent only once
            // CCPA is known.
            if (gdprConsentStatus != -1) {
                AppLovinPrivacySettings.setHasUserConsent(analyticsAllowed)
            } else AppLovinPrivacySettings.setHasUserConsent(true)
            if (ccpaStatus != -1) AppLovinPrivacySettings.setDoNotSell(doNotSell)
            logDebug("Privacy Applied to Applovin\u2192 HasUserConsent=$analyticsAllowed, DoNotSell=$doNotSell")
        } catch (e: Exception) {
            android.util.Log.e("AdsConsentManager", "Applovinprivacy apply failed: ${e.message}", )
        }

        // 2. HiSavana has no privacy API of its own
        logDebug("No specific privacy API for HiSavana. Relying on Main Network to pass consent.")

        // 3. Apply OneAdMax Privacy Settings
        try {
            // Unlike AppLovin, OneAdMax is always called, and a status of -1 counts as false for
            // both flags.
            ONEAdMax.gdprConsentAvailable(gdprConsent)
            ONEAdMax.tagForChildDirectedTreatment(context, childDirected)

            logDebug("Privacy Applied to OneAdMax \u2192 GDPR Consent Available=$gdprConsent, Is Child Directed=$childDirected")
        } catch (e: Exception) {
            android.util.Log.e("AdsConsentManager", "OneAdMax privacy apply failed: ${e.message}")
        }
    }

    /**
     * For example, SIM "de" becomes "DE" and shows the GDPR dialog. The "us" fallback becomes "US"
     * and shows CCPA. "JP" shows no dialog.
     */
    private fun requestPrivacyConsentIfNeeded(activity: Activity, prefs: SharedPreferences) {
        val country = getUserCountry(activity).uppercase(Locale.ROOT)
        when {
            country in gdprCountryCodes -> showGdprConsentDialog(
                activity,
                prefs
            )

            country == "US" -> showCcpaConsentDialog(
                activity,
                prefs
            )

            else -> {
                // Countries with no dialog get GDPR accepted and CCPA allowed, and the flow
                // completes at once.
                saveConsent(prefs, gdpr = 1, ccpa = 0)
                AdsManager.onConsentFlowComplete()
            }
        }
    }

    /**
     * Missing keys read as -1. handleUserConsentFlow decides whether to start the flow from the
     * coppaStatus set here.
     */
    fun initialize(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        gdprConsentStatus = prefs.getInt("gdpr_status", -1)
        ccpaStatus = prefs.getInt("ccpa_status", -1)
        coppaStatus = prefs.getInt("coppa_status", -1)
        // An adult's age answer without a regional answer is a flow left unfinished: it starts over.
        if (coppaStatus == 0 && gdprConsentStatus == -1 && ccpaStatus == -1) coppaStatus = -1

        // Loading only logs here; nothing is shown until handleUserConsentFlow gets an Activity.
        if (gdprConsentStatus == -1 && ccpaStatus == -1 && coppaStatus == -1) {
            logDebug("Consent not found. Waiting for an Activity to become available.")
        } else {
            logDebug("Consent status loaded from SharedPreferences: GDPR=$gdprConsentStatus, CCPA=$ccpaStatus, COPPA=$coppaStatus")
        }
    }

    fun handleUserConsentFlow(activity: Activity) {
        // The age gate stores COPPA as 0 or 1 on either answer. A COPPA value that initialize kept
        // means the flow was finished, so the whole flow, including the regional dialogs, is
        // skipped from then on.
        if (coppaStatus != -1) {
            AdsManager.onConsentFlowComplete()
            return
        }
        logDebug("Starting consent flow for a new user.")
        // This uses the same preference file that initialize reads, so the answers saved here are
        // loaded on the next start.
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        showAgeGateDialog(activity, prefs)
    }
}
