/*
 * Keeps one shared AppLovin MAX interstitial ad, loading it in the background and showing it
 * before a navigation step, then running caller callbacks when the ad closes or cannot be shown. A
 * show request passes premium, full-screen, re-entry and activity-state guards. A ready ad is
 * shown with its callbacks stored; otherwise a load starts and the failure callback runs at once.
 * The listener built in createAd updates the shared flags (isShowingAd, isLoadingAd and
 * AdsManager's globalAdLock and isFullScreenAdShowing), retries failed loads with backoff, and
 * reloads after each close or display failure.
 */
package com.velmevan.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object InterstitialAds {

    private const val TAG = "InterstitialAds"
    /**
     * Created lazily by loadAd and reused for every later load; only destroyAdObject sets it back
     * to null.
     */
    private var interstitialAd: MaxInterstitialAd? = null
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set while a load is in flight so overlapping loadAd calls return early; the listener clears
     * it on load success or failure.
     */
    private val isLoadingAd = AtomicBoolean(false)
    /**
     * Claimed by getAndSet in showInterstitialAd and cleared on hide, display failure, the
     * 5-second timeout or destroy.
     */
    internal val isShowingAd = AtomicBoolean(false)

    /**
     * Counts consecutive load failures to size the retry delay; reset by a successful load or
     * destroy.
     */
    private var retryAttempt = 0

    /**
     * Callbacks of the show in progress, stored only when showAd is called; destroyCallbacks
     * clears them so each fires at most once.
     */
    private var onAdClosedCallback: (() -> Unit)? = null
    private var onAdFailedCallback: (() -> Unit)? = null
    private var lastAdLoadTimeMs: Long = 0L

    /**
     * The same continuation is passed as both callbacks, so navigation proceeds whether the ad
     * closes or fails to show.
     */
    fun showAdThenNavigate(activity: Activity, onContinue: () -> Unit) {
        showInterstitialAd(activity, onAdClosed = onContinue, onAdFailed = onContinue)
    }

    fun showAdThenNavigate(activity: Activity, onContinue: Runnable) {
        showAdThenNavigate(activity, onContinue = { onContinue.run() })
    }

    /**
     * Attempts to show the interstitial ad.
     */
    fun showInterstitialAd(
        activity: Activity,
        onAdClosed: () -> Unit,
        onAdFailed: () -> Unit
    ) {

        // Premium users skip the ad and take the closed path, not the failure path.
        if (AdsManager.isUserPremium(activity)) {
            onAdClosed()
            return
        }

        // When an ad is ready and no show waits for its callbacks, a leftover showing flag is
        // cleared so the guard below cannot block this show.
        if (isAdReady() && onAdClosedCallback == null) {
            isShowingAd.set(false)
        }

        if (AdsManager.isFullScreenAdShowing.get()) {
            Log.w(TAG, "Show Ad skipped: Another full-screen ad is already showing.")
            onAdFailed()
            return
        }

        // The atomic getAndSet lets only one caller claim the show; a concurrent second call sees
        // true and fails at once.
        if (isShowingAd.getAndSet(true)) {
            Log.w(TAG, "Ad show skipped: An ad is already in the process of being shown.")
            onAdFailed()
            return
        }

        // The claimed flag is released before returning because no ad will be shown.
        if (activity.isFinishing || activity.isDestroyed) {
            isShowingAd.set(false)
            onAdFailed()
            return
        }

        // Safety timeout
        mainScope.launch {
            // If onAdDisplayed has not arrived within 5 seconds, the flags are reset so later
            // shows and loads are not blocked; no callback is invoked here.
            delay(5000)
            if (isShowingAd.get() && !AdsManager.isFullScreenAdShowing.get()) {
                Log.e(TAG, "Ad stuck in showing state. Forcing reset.")
                isShowingAd.set(false)
                isLoadingAd.set(false)
                AdsManager.globalAdLock = false
            }
        }

        if (isAdReady()) {
            Log.d(TAG, "Ad is ready. Proceeding to show.")
            // Callbacks are stored before showAd so the listener can find them when the ad is
            // hidden or fails to display.
            onAdClosedCallback = onAdClosed
            onAdFailedCallback = onAdFailed
            interstitialAd?.showAd(activity)
        } else {
            // No ad is ready: the flag is released, a load is started for later, and the caller
            // continues immediately through onAdFailed.
            isShowingAd.set(false)
            Log.w(TAG, "Ad not ready or expired. Triggering a new load.")
            loadAd(activity.applicationContext)
            onAdFailed()
        }
    }

    fun showInterstitialAd(activity: Activity) {
        showInterstitialAd(activity, onAdClosed = {}, onAdFailed = {})
    }

    fun showInterstitialAd(fragment: Fragment) {
        // Fragments that are not added or not resumed get no ad and no callback.
        if (!fragment.isAdded || !fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        fragment.activity?.takeIf { !it.isFinishing }?.let { activity ->
            showInterstitialAd(activity, onAdClosed = {}, onAdFailed = {})
        }
    }

    /**
     * Returns null when no ad unit ID is configured; loadAd then releases its loading flag.
     */
    private fun createAd(context: Context): MaxInterstitialAd? {
        val interstitialAdUnitId = AdsManager.getInterstitialAdUnitId()
        if (interstitialAdUnitId.isNullOrEmpty()) {
            Log.e(TAG, "ApplovinInterstitial Ad Unit ID is missing.")
            return null
        }

        return MaxInterstitialAd(interstitialAdUnitId).also { ad ->
            ad.setListener(object : MaxAdListener {
                override fun onAdLoaded(ad: MaxAd) {
                    isLoadingAd.set(false)
                    retryAttempt = 0
                    Log.i(TAG, "SUCCESS: ApplovinInterstitial ad loaded.")
                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    isLoadingAd.set(false)
                    retryAttempt++
                    val delayMs = TimeUnit.SECONDS.toMillis(2.0.pow(min(6, retryAttempt)).toLong())
                    Log.w(TAG, "FAILURE: Interstitial load failed: ${error.message}. Retrying in ${delayMs / 1000}s...")
                    // Waits on the IO scope, then returns to the main scope to call loadAd.
                    ioScope.launch {
                        delay(delayMs)
                        mainScope.launch {
                            loadAd(context.applicationContext)
                        }
                    }
                }

                override fun onAdDisplayed(ad: MaxAd) {
                    AdsManager.globalAdLock = true
                    AdsManager.isFullScreenAdShowing.set(true)
                    isShowingAd.set(true)
                    Log.d(TAG, "Interstitial ad displayed.")
                }

                override fun onAdHidden(ad: MaxAd) {
                    AdsManager.globalAdLock = false
                    AdsManager.isFullScreenAdShowing.set(false)
                    AdsManager.adJustClosed.set(true)
                    isShowingAd.set(false)
                    // The callback is captured before destroyCallbacks clears the field, then run
                    // 200 ms later on the main looper.
                    val callback = onAdClosedCallback
                    destroyCallbacks()
                    Handler(Looper.getMainLooper()).postDelayed({ callback?.invoke() }, 200)
                    // Clearing the loading flag first keeps loadAd's getAndSet guard from skipping
                    // this reload.
                    isLoadingAd.set(false)
                    loadAd(context.applicationContext)
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    AdsManager.globalAdLock = false
                    AdsManager.isFullScreenAdShowing.set(false)
                    isShowingAd.set(false)
                    Log.e(TAG, "Interstitial ad display failed: ${error.message}")
                    // The failure callback runs before the fields are cleared, then a fresh load
                    // begins.
                    onAdFailedCallback?.invoke()
                    destroyCallbacks()
                    isLoadingAd.set(false)
                    loadAd(context.applicationContext)
                }

                override fun onAdClicked(ad: MaxAd) {
                    // A click holds the global lock; onAdHidden releases it.
                    AdsManager.globalAdLock = true
                    Log.d(TAG, "Interstitial ad clicked.")
                }
            })
        }
    }

    /**
     * Fully resets the module, so the next loadAd creates a new ad object; globalAdLock is not
     * changed here.
     */
    fun destroy() {
        destroyAdObject()
        lastAdLoadTimeMs = 0L
        isLoadingAd.set(false)
        isShowingAd.set(false)
        retryAttempt = 0
        destroyCallbacks()
        AdsManager.isFullScreenAdShowing.set(false)
        Log.d(TAG, "InterstitialAds module fully reset.")
    }

    private fun destroyAdObject() {
        interstitialAd?.destroy()
        interstitialAd = null
        Log.d(TAG, "Interstitial ad object destroyed.")
    }

    internal fun destroyCallbacks() {
        onAdClosedCallback = null
        onAdFailedCallback = null
    }

    /**
     * False when no ad object exists yet.
     */
    fun isAdReady(): Boolean = interstitialAd?.isReady == true

    fun loadAd(context: Context) {
        // Premium users and an uninitialized SDK return without changing any flag.
        if (AdsManager.isUserPremium(context) || !AdsManager.isSdkInitialized()) return

        // A ready ad still marked as showing is treated as a stuck state, and the showing flags
        // are cleared.
        if (isAdReady()) {
            if (isShowingAd.get()) {
                Log.w(TAG, "Fixed stuck state: Ad is ready but was marked as showing. Resetting.")
                isShowingAd.set(false)
                AdsManager.isFullScreenAdShowing.set(false)
            }
            isLoadingAd.set(false)
            return
        }

        if (isShowingAd.get()) {
            Log.d(TAG, "Skipping load because ad is currently showing.")
            return
        }

        // Only one load runs at a time; the listener or an early return below clears this flag.
        if (isLoadingAd.getAndSet(true)) {
            return
        }

        if (!AdsManager.isNetworkAvailable(context.applicationContext)) {
            isLoadingAd.set(false)
            return
        }

        if (interstitialAd == null) {
            interstitialAd = createAd(context.applicationContext)
        }

        // The run block executes only when createAd returned null, releasing the loading flag that
        // was claimed above.
        interstitialAd?.loadAd() ?: run {
            isLoadingAd.set(false)
        }
    }
}
