/*
 * Loads and shows a single AppLovin MAX app-open ad, working with AdsManager's premium check, SDK
 * state, current activity and shared full-screen flags. A foreground event calls showAdIfReady,
 * which either shows a ready ad or starts a load. The listener callbacks clear the loading and
 * showing flags, and after an ad is hidden or fails to display they request the next ad at once.
 * Two atomic flags keep loads and shows from overlapping. A failed load is retried once after two
 * seconds, and destroy resets the local state and the shared full-screen flag.
 */
package com.velmevan.ads

import android.app.Activity
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object AppOpenAds {

    private const val TAG = "AppOpenAds"

    private var maxAppOpenAd: MaxAppOpenAd? = null
    private val isLoadingAd = AtomicBoolean(false)
    private val isShowingAd = AtomicBoolean(false)

    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Retry logic parameters
    private var retryAttempt = 0

    // ---------------- INITIAL AD LOAD ----------------
    internal fun loadAd(activity: Activity) {
        if (AdsManager.isUserPremium(activity)) {
            Log.d(TAG, "User is Premium. AppOpen blocked.")
            return
        }

        if (!AdsManager.isSdkInitialized()) return
        // An ad that is already ready needs no load, and a leftover showing flag is cleared along
        // with the shared full-screen flag so stale state cannot block the next show.
        if (isAdReady()) {
            if (isShowingAd.get()) {
                isShowingAd.set(false)
                AdsManager.isFullScreenAdShowing.set(false)
            }
            isLoadingAd.set(false)
            return
        }
        // getAndSet(true) tests and claims the loading flag in one step, so each return after this
        // must release it or later loads would be skipped.
        if (isShowingAd.get() || isLoadingAd.getAndSet(true)) return
        if (activity.isFinishing) {
            isLoadingAd.set(false)
            return
        }

        val adUnitId = AdsManager.appOpenAdUnitId
        if (adUnitId.isNullOrEmpty()) {
            Log.e(TAG, "ApplovinAppOpen Ad Unit ID is missing.")
            isLoadingAd.set(false)
            return
        }

        // The ad object is created once and reused for later loads; it becomes null again only
        // after a second failed load or destroy.
        if (maxAppOpenAd == null) {
            maxAppOpenAd = MaxAppOpenAd(adUnitId).apply {
                setListener(adListener)
            }
        }

        maxAppOpenAd?.loadAd()
        Log.d(TAG, "Requesting a new ApplovinAppOpen ad...")
    }

    // ---------------- LIFECYCLE TRIGGER ----------------
    @JvmStatic
    fun onAppForegrounded() {
        val activity = AdsManager.currentActivity
        if (activity != null && !activity.isFinishing) {
            showAdIfReady(activity)
        }
    }

    @JvmStatic
    fun loadAdIfNecessary(activity: Activity) {
        if (!isLoadingAd.get() && !isAdReady()) {
            loadAd(activity)
        }
    }

    private fun showAdIfReady(activity: Activity) {
        // A ready ad means nothing is on screen from this object, so the showing check below only
        // blocks while no ad is ready.
        if (isAdReady()) {
            isShowingAd.set(false)
        }

        // CHECK FOR GLOBAL LOCK
        if (AdsManager.globalAdLock || AdsManager.isFullScreenAdShowing.get()) {
            Log.w(TAG, "App Open Blocked: Ad is in progress (Hard Lock Active).")
            return
        }

        if (isShowingAd.get()) return

        if (!isAdReady()) {
            Log.d(TAG, "Ad not ready. Triggering a new load.")
            loadAd(activity)
            return
        }

        // compareAndSet lets only one caller reach showAd even if foreground events overlap.
        if (isShowingAd.compareAndSet(false, true)) {
            maxAppOpenAd?.showAd()
        }
    }

    // ---------------- CALLBACKS ----------------
    private val adListener = object : MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            isLoadingAd.set(false)
            retryAttempt = 0
            Log.i(TAG, "AppOpen ad loaded successfully.")
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            isLoadingAd.set(false)
            Log.w(TAG, "Ad load failed: ${error.message}")

            // retryAttempt goes back to 0 only on a successful load or destroy, so starting from 0
            // the first failure schedules one retry and the second failure takes the else branch.
            if (retryAttempt < 1) {
                retryAttempt++
                Log.d(TAG, "Retrying AppOpen load once in 2s... (Attempt: $retryAttempt)")

                // The wait runs on the IO scope, then the load runs on the main scope with
                // whatever activity is current after the delay.
                ioScope.launch {
                    delay(2_000L)
                    mainScope.launch {
                        AdsManager.currentActivity?.let { activity ->
                            loadAd(activity)
                        }
                    }
                }
            } else {
                // After the single retry has failed, stop trying
                maxAppOpenAd?.destroy()
                // The next loadAd call builds a fresh ad object, but retryAttempt stays at 1, so
                // another failure destroys it again without a retry.
                maxAppOpenAd = null
                Log.d(TAG, "Max retry reached. Stopping further attempts.")
            }
        }

        override fun onAdDisplayed(ad: MaxAd) {
            AdsManager.isFullScreenAdShowing.set(true)
            isShowingAd.set(true)
            Log.d(TAG, "AppOpen ad displayed.")
        }

        override fun onAdHidden(ad: MaxAd) {
            AdsManager.isFullScreenAdShowing.set(false)
            AdsManager.adJustClosed.set(true)
            isShowingAd.set(false)
            Log.d(TAG, "AppOpen ad hidden.")
            isLoadingAd.set(false)
            // Loading again right away lets the next foreground event find an ad ready.
            AdsManager.currentActivity?.let { activity -> loadAd(activity) }
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            AdsManager.isFullScreenAdShowing.set(false)
            isShowingAd.set(false)
            Log.e(TAG, "AppOpen ad display failed: ${error.message}")
            isLoadingAd.set(false)
            AdsManager.currentActivity?.let { activity -> loadAd(activity) }
        }

        override fun onAdClicked(ad: MaxAd) {
            Log.d(TAG, "AppOpen ad clicked.")
        }
    }

    @JvmStatic
    fun isAdReady(): Boolean = maxAppOpenAd?.isReady == true

    @JvmStatic
    fun destroy() {
        maxAppOpenAd?.setListener(null)
        maxAppOpenAd?.destroy()
        maxAppOpenAd = null
        isShowingAd.set(false)
        isLoadingAd.set(false)
        retryAttempt = 0
        AdsManager.isFullScreenAdShowing.set(false)
        Log.d(TAG, "AppOpen ad system reset.")
    }
}
