/*
 * A process-wide singleton that sets up the SDK's dependencies once and exposes consent and
 * advertising-id lookups. initialize builds the injector and repository synchronously. It then
 * launches a coroutine that runs the update checks and the user-agent lookup one after another on
 * the IO dispatcher. Callers are expected to call initialize first. Before that, getGAID returns
 * the all-zero id, hasConsent returns false, and setConsent reports the failure and rethrows it.
 * Failures are sent as CrashReports instead of crashing the host app.
 */
package com.appnext.nexdk

import android.content.Context
import android.util.Log
import android.webkit.WebSettings
import androidx.annotation.Keep
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.SdkRepository
import com.appnext.nexdk.data.repository.sendReport
import com.appnext.nexdk.di.ApplicationInjector
import com.appnext.nexdk.di.IApplicationInjector
import com.appnext.nexdk.update.UpdateManager
import com.appnext.nexdk.update.ZipVersionManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.JvmStatic

@Keep
class AppnextSDK private constructor() {
    companion object {
        @Volatile
        private var INSTANCE: AppnextSDK? = null

        @Keep
        @JvmStatic
        fun getInstance(): AppnextSDK {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside the lock stops two threads from each creating one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AppnextSDK().also { INSTANCE = it }
            }
        }

        internal lateinit var applicationInjector: IApplicationInjector
    }

    internal var adInfo: AdvertisingIdClient.Info? = null
    internal lateinit var sdkRepository: SdkRepository
    /**
     * Stays empty until the background lookup finishes, and stays empty for good if that lookup
     * fails.
     */
    internal var userAgent: String  = ""
    internal var gaid: String? = null
    internal var layoutId: String? = null

    private var isInit = false

    fun initialize(context: Context) {
        if (isInit) {
            return
        }
        val initTimer = System.currentTimeMillis()
        try {
            applicationInjector = ApplicationInjector(context)
            //init modules here
            sdkRepository = applicationInjector.getSdkRepository()
            // Set only after the repository is obtained, so if the injector throws, isInit stays
            // false and a later initialize call tries again.
            isInit = true

            CoroutineScope(Dispatchers.Main).launch {
                //update
                withContext(Dispatchers.IO) {
                    // A failure in either update step is reported but does not stop the user-agent
                    // lookup that follows.
                    try {
                        ZipVersionManager(context).checkIfNewSDK(context)
                        UpdateManager(context).checkAndUpdate()
                    } catch (e: Throwable) {
                        sendReport(CrashReport(methodName = "AppnextSDK_initialize", message = e.message.toString()))
                    }
                }
                userAgent = withContext(Dispatchers.IO) {
                    try {
                        WebSettings.getDefaultUserAgent(context)
                    } catch (e: Throwable) {
                        sendReport(CrashReport(methodName = "AppnextSDK_initialize", message = e.message.toString()))
                        ""
                    }
                }

                // Measured from the start of initialize, so this includes the wait for both
                // background steps, not only the synchronous setup.
                val initTimeMs = System.currentTimeMillis() - initTimer

                AppLogger.i("Avery", initTimeMs.toString())
                AppLogger.d("AppnextSDK", "initialize - done")
            }

        }catch (t: Throwable){
            CoroutineScope(Dispatchers.IO).launch {
                sendReport(CrashReport(methodName = "AppnextSDK_initialize", message = t.message.toString()))
            }
            t.printStackTrace()
        }
    }

    // The result is only stored when the ad id lookup was actually attempted
    internal fun getGAID(context:Context) : String {
        gaid = try {
            if (!isInitialized()) {
                Log.e("Appnext", "SDK not Initialized")
                return "00000000-0000-0000-0000-000000000000"
            } else if (sdkRepository.hasConsent()) {
                AppLogger.d("AppnextSDK", "getGAID")
                // This call blocks, and on the main thread it throws. The general catch below
                // turns that into the all-zero id.
                val adInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                // With limit-ad-tracking on, or with a null id, the all-zero id is stored instead
                // of a real one.
                if (!adInfo.isLimitAdTrackingEnabled) {
                    adInfo.id ?: "00000000-0000-0000-0000-000000000000"
                } else {
                    "00000000-0000-0000-0000-000000000000"
                }
            } else {
                Log.e("Appnext", "No Consent 00000000-0000-0000-0000-000000000000")
                return "00000000-0000-0000-0000-000000000000"
            }
        } catch (e: GooglePlayServicesNotAvailableException) {
            AppLogger.d("SDK", "getAdsID GooglePlayServicesNotAvailableException")
            "00000000-0000-0000-0000-000000000000"
        } catch (e: GooglePlayServicesRepairableException) {
            AppLogger.d("SDK", "getAdsID GooglePlayServicesRepairableException")
            "00000000-0000-0000-0000-000000000000"
        } catch (e: Exception) {
            AppLogger.d("SDK", "getAdsID ${e.message}")
            "00000000-0000-0000-0000-000000000000"
        }
        // The cast cannot fail here, because every path that reaches this line has just assigned a
        // String to gaid.
        return gaid as String
    }

    fun hasConsent() : Boolean {
        return try {
            sdkRepository.hasConsent()
        }
        catch (e: Exception) {
            // Consent that can't be read, as before initialize, is not given.
            false
        }
    }

    fun setConsent(consent: Boolean) {
        try {
            sdkRepository.setConsent(consent)
        }
        catch (e: Exception) {
            // The report is sent asynchronously, so the exception is rethrown at once without
            // waiting for it.
            CoroutineScope(Dispatchers.IO).launch {
                sendReport(CrashReport(methodName = "setConsent", message = e.message.toString()))
            }
            // The choice was not stored, as before initialize: the caller is told.
            throw e
        }
    }

    /**
     * This becomes true as soon as the repository exists, before the background update and
     * user-agent lookup have finished.
     */
    fun isInitialized() : Boolean {
        return isInit
    }
}
