package com.velmevan.ads

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.velmevan.calculator.R
import com.scottyab.rootbeer.RootBeer
import java.security.MessageDigest
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * SecurityGuard - anti-piracy and anti-tampering protection.
 *
 * It runs in the background to check for the most critical threats.
 *
 * Key Defenses:
 * 1.  Root Detection:     Prevents the app from running on rooted devices.
 * 2.  Emulator Detection: Stops the app from being run on emulators.
 * 3.  Debugger Detection: Terminates the app if a debugger is attached.
 * 4.  Package Name Check: Prevents tampering by changing the app's package name.
 * 5.  Signature Check:    Ensures the app has not been modified or re-signed.
 */
object SecurityGuard {
    private const val TAG = "SecurityGuard"
    
    // --- Internal Logic Section ---

    private const val OFFICIAL_PACKAGE_NAME = "com.velmevan.calculator"

    private fun forceCloseApp(activity: Activity?) {
        activity?.finishAffinity()
        exitProcess(0)
    }

    internal fun getSecurityThreats(context: Context): List<String> {
        val threats = mutableListOf<String>()
        // Every check runs, so all threats are collected. An empty list means none was found.
        if (RootBeer(context).isRooted) threats.add("Rooted Device")
        if (isEmulator()) threats.add("Emulator")
        if (Debug.isDebuggerConnected()) threats.add("Debugger Attached")
        if (context.packageName != OFFICIAL_PACKAGE_NAME) threats.add("Invalid Package Name")
        if (!isSignatureValid(context)) threats.add("App Modified (Signature)")
        return threats
    }

    private fun isEmulator(): Boolean {
        // Any single match counts as an emulator, but BRAND and DEVICE must both start with
        // "generic".
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk" == Build.PRODUCT
    }

    @SuppressLint("PackageManagerGetSignatures")
    private fun isSignatureValid(context: Context): Boolean {
        val validSignatures = AdsConfig.VALID_SIGNATURES
        // An empty list, or a first entry containing "YOUR_", makes the check fail, so the
        // signature threat is always reported in that case.
        if (validSignatures.isEmpty() || validSignatures.first().contains("YOUR_")) return false
        return try {
            val pm = context.packageManager
            val packageName = context.packageName
            val packageSignatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            }
            // A null signer array becomes an empty list, which never matches and so counts as
            // invalid.
            val currentSignatures = packageSignatures?.map { sig ->
                val digest = MessageDigest.getInstance("SHA-256")
                digest.update(sig.toByteArray())
                // Each byte becomes two uppercase hex digits, so a SHA-256 digest gives 64
                // characters.
                digest.digest().joinToString("") { "%02X".format(it) }
            } ?: emptyList()
            // Colons are stripped and case is ignored, so "AB:CD:…" matches "abcd…". One matching
            // signer is enough.
            currentSignatures.any { current -> validSignatures.any { it.replace(":", "").equals(current, ignoreCase = true) } }
        } catch (e: Exception) { false }
    }

    internal fun showTerminationDialog(activity: Activity?, reason: String) {
        // With no usable activity there is no dialog and the process exits at once.
        if (activity == null || activity.isFinishing) { forceCloseApp(null); return }
        val message = activity.getString(R.string.security_alert_message, reason)
        AlertDialog.Builder(activity).apply {
            setTitle(R.string.security_alert_title)
            setMessage(message)
            // The dialog cannot be dismissed, so the exit button is the only way out.
            setCancelable(false)
            setPositiveButton(R.string.security_btn_exit) { _, _ -> forceCloseApp(activity) }
        }.show()
    }

    // --- Public Entry Point ---

    /**
     * Runs the security checks in the background and shows a termination dialog on the main thread if any threat is found.
     */
    fun check(context: Context) {
        // The checks run off the main thread; the dialog is shown back on Main.
        CoroutineScope(Dispatchers.IO).launch {
            val threats = getSecurityThreats(context)

            withContext(Dispatchers.Main) {
                if (threats.isEmpty()) {
                    Log.i(TAG, "Environment is secure. App can continue.")
                } else {
                    // For example, "Emulator, Debugger Attached".
                    val reason = threats.joinToString(", ")
                    Log.e(TAG, "Security threat detected! Reason: $reason. Terminating app.")
                    showTerminationDialog(AdsManager.currentActivity, reason)
                }
            }
        }
    }
}
