/*
 * Keeps the ad SDK in step with activity lifecycle callbacks, tracking the foreground activity in
 * AdsManager.currentActivity. On creation it starts a staggered preload of every ad format, and on
 * resume it drains queued banner and native requests and may launch the consent flow. On
 * destruction it releases per-activity ad state, closes a consent dialog owned by that activity
 * and resets the full-screen flag unless the global lock holds it.
 */
package com.velmevan.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Internal singleton that manages activity lifecycle events for all ad-related state.
 */
internal object ActivityLifecycleManager : Application.ActivityLifecycleCallbacks {

    /**
     * SupervisorJob keeps a failed preload coroutine from cancelling this scope or other preloads;
     * the scope is never cancelled here.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onActivityResumed(activity: Activity) {
        AdsManager.currentActivity = activity

        // Process any pending ad loading requests for all ad types.
        if (AdsManager.isSdkInitialized()) {
            Log.d("AdsManager", "Activity resumed and SDK is ready. Triggering processing of pending requests.")
            // Queued requests are drained only after SDK initialization; before that they stay
            // queued until a later resume.
            BannerAds.processPendingRequests()
            NativeAds.processPendingRequests()
        }

        // Handle the consent flow if it hasn't been shown yet.
        if (AdsConsentManager.coppaStatus == -1 && !AdsManager.consentFlowShownThisSession) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    AdsConsentManager.handleUserConsentFlow(activity)
                    // The flag is set only when the call returns without throwing, so a failure
                    // lets the next resume try again.
                    AdsManager.consentFlowShownThisSession = true
                } catch (e: Exception) {
                    Log.e("AdsManager", "Error showing consent dialog", e)
                }
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (AdsManager.isSdkInitialized()) {
            preloadAdsForActivity(activity)
        }
    }

    /**
     * Loads are spaced out: app open, then 800 ms, interstitial, then 800 ms, rewarded, then
     * native after 2 s. Native preload is debounced: if it last ran at t=0, an activity created at
     * t=20 s skips it, while one created at t=31 s waits and then checks the cache.
     */
    fun preloadAdsForActivity(activity: Activity) {
        scope.launch {
            // App Open
            AppOpenAds.loadAdIfNecessary(activity)
            delay(800L)

            // Interstitial
            activity.applicationContext?.let { InterstitialAds.loadAd(it) }
            delay(800L)

            // Rewarded
            activity.applicationContext?.let { RewardedAds.loadAd(it) }

            // Native Ads, throttled
            if (System.currentTimeMillis() - lastNativePreloadTime > NATIVE_PRELOAD_DEBOUNCE_MS) {
                delay(2000L)
                if (NativeAds.isCacheEmptyAndNoPendingRequests()) {
                    try {
                        NativeAds.preloadAds(activity)
                        // The timestamp advances only when preloadAds returns normally, so a
                        // thrown failure does not start a new debounce window.
                        lastNativePreloadTime = System.currentTimeMillis()
                        Log.d("AdsManager", "Native ads preload triggered.")
                    } catch (e: Exception) {
                        Log.w("AdsManager", "Native preload failed: ${e.message}")
                    }
                }
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        try {
            BannerAds.onActivityDestroyed(activity)
            NativeAds.onActivityDestroyed(activity)
        } catch (e: Exception) {
            Log.w("AdsManager", "Ads cleanup failed during activity destruction", e)
        }

        AdsConsentManager.currentDialog?.let { dialog ->
            if (dialog.ownerActivity == activity) {
                try {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                } catch (_: Exception) {
                    // Dismiss failures are ignored; the reference is cleared below.
                } finally {
                    // The reference is cleared even if dismiss throws, so no dialog tied to a
                    // destroyed activity is kept.
                    AdsConsentManager.currentDialog = null
                }
            }
        }

        if (AdsManager.globalAdLock) {
            Log.d("AdsManager", "onActivityDestroyed: Global lock is active, skipping flag reset.")
        } else {
            AdsManager.isFullScreenAdShowing.set(false)
            Log.d("AdsManager", "onActivityDestroyed: No lock active, safety reset performed.")
        }

        // Another activity may already have been started or resumed and made current, so only a
        // matching reference is cleared.
        if (AdsManager.currentActivity == activity) {
            AdsManager.currentActivity = null
        }
    }

    override fun onActivityStarted(activity: Activity) { AdsManager.currentActivity = activity }
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    private const val NATIVE_PRELOAD_DEBOUNCE_MS = 30_000L

    /**
     * With 0 the first check always passes, because the current time far exceeds 30 s.
     */
    private var lastNativePreloadTime = 0L
}
