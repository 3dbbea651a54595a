package com.velmevan.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The start of the ads module: the host app calls initialize(application) once from
 * Application.onCreate. The MAX SDK starts only after the consent flow has an answer.
 */
object AdsManager {
    private const val TAG = "AdsManager"
    private const val PREFS_NAME = "ads_manager_prefs"
    /** Written by the host app's purchase flow; this module only reads it. */
    private const val KEY_PREMIUM = "is_premium_user"

    private var application: Application? = null
    private var activityRef: WeakReference<Activity>? = null
    private val sdkInitialized = AtomicBoolean(false)
    private val sdkInitStarted = AtomicBoolean(false)
    private var startedActivities = 0

    var currentActivity: Activity?
        get() = activityRef?.get()
        set(value) { activityRef = value?.let { WeakReference(it) } }

    /** True while an interstitial, rewarded or app-open ad is on screen. */
    val isFullScreenAdShowing = AtomicBoolean(false)
    /** Set when a full-screen ad has just closed. */
    val adJustClosed = AtomicBoolean(false)
    /** Held from a full-screen ad's display (or click) until it closes; app-open ads wait for it. */
    @Volatile var globalAdLock = false
    var consentFlowShownThisSession = false

    val appOpenAdUnitId: String get() = AdsConfig.APP_OPEN_AD_UNIT_ID
    val nativeAdUnitId: String get() = AdsConfig.NATIVE_AD_UNIT_ID
    fun getBannerAdUnitId(): String = AdsConfig.BANNER_AD_UNIT_ID
    fun getInterstitialAdUnitId(): String = AdsConfig.INTERSTITIAL_AD_UNIT_ID
    fun getRewardedAdUnitId(): String = AdsConfig.REWARDED_AD_UNIT_ID

    fun isSdkInitialized(): Boolean = sdkInitialized.get()

    fun isUserPremium(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_PREMIUM, false)

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return cm?.activeNetworkInfo?.isConnected == true
    }

    /** Runs once per application; a second call for the same application does nothing. */
    fun initialize(application: Application) {
        if (this.application === application) return
        this.application = application
        currentActivity = null
        sdkInitialized.set(false)
        sdkInitStarted.set(false)
        consentFlowShownThisSession = false
        startedActivities = 0

        AdsConsentManager.initialize(application)
        application.registerActivityLifecycleCallbacks(ActivityLifecycleManager)
        // Registered after ActivityLifecycleManager, so currentActivity is already the started one.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (startedActivities++ == 0) AppOpenAds.onAppForegrounded()
            }
            override fun onActivityStopped(activity: Activity) {
                if (startedActivities > 0) startedActivities--
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })

        // A loaded age-gate answer means the flow was completed before (an unfinished flow loads
        // as unknown); otherwise the first resumed activity starts it (ActivityLifecycleManager).
        if (AdsConsentManager.coppaStatus != -1) onConsentFlowComplete()
    }

    /** Hands the consent answers on, then starts the MAX SDK once. */
    fun onConsentFlowComplete() {
        val app = application ?: return
        AdsConsentManager.applyPrivacySettings(app)
        if (!sdkInitStarted.compareAndSet(false, true)) return

        val config = AppLovinSdkInitializationConfiguration.builder(AdsConfig.APPLOVIN_SDK_KEY, app)
            .setMediationProvider(AppLovinMediationProvider.MAX)
            .build()
        AppLovinSdk.getInstance(app).initialize(config) {
            Log.i(TAG, "MAX SDK initialized.")
            sdkInitialized.set(true)
            BannerAds.processPendingRequests()
            NativeAds.processPendingRequests()
            currentActivity?.let { ActivityLifecycleManager.preloadAdsForActivity(it) }
        }
    }
}
