/*
 * Keeps one AppLovin MAX rewarded ad loaded and shows it on request, passing the SDK's listener
 * events on to the caller's callbacks. Callers use showRewardedAd, either directly or through
 * showAdThenNavigate or the Fragment overload. It stores the caller's callbacks in object fields,
 * which the listener built in createAd reads and then clears when the ad hides or fails to
 * display. Local flags isLoadingAd and isShowingAd work with AdsManager's isFullScreenAdShowing
 * and globalAdLock to coordinate loading and showing. Every hide or display failure starts a fresh
 * load, and loadAd does nothing until AdsManager reports the SDK initialized.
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
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object RewardedAds {
    private const val TAG = "RewardedAds"
    /**
     * Main.immediate runs the launched work on the main thread, and SupervisorJob stops one
     * failing child from cancelling the others.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var rewardedAd: MaxRewardedAd? = null
    private val isLoadingAd = AtomicBoolean(false)
    internal val isShowingAd = AtomicBoolean(false)
    /**
     * Counts consecutive load failures and sets the backoff delay; a successful load or destroy
     * resets it to 0.
     */
    private var retryAttempt = 0

    /**
     * These hold the caller's lambdas only from showAd until the hidden or display-failed listener
     * event clears them.
     */
    private var onRewardEarnedCallback: (() -> Unit)? = null
    private var onAdClosedCallback: (() -> Unit)? = null
    private var onAdFailedCallback: (() -> Unit)? = null

    @JvmStatic
    fun showAdThenNavigate(activity: Activity, onContinue: () -> Unit) {
        // With no ready ad the caller continues at once, and a load starts so an ad is ready next
        // time.
        if (!isAdReady()) {
            onContinue()
            loadAd(activity.applicationContext)
            return
        }

        // The lambdas below capture this flag, so closing the ad before the reward is granted does
        // not run onContinue, while a display failure does.
        var rewardEarned = false
        showRewardedAd(
            activity,
            onRewardEarned = { rewardEarned = true },
            onAdClosed = {
                if (rewardEarned) {
                    onContinue()
                }
            },
            onAdFailed = {
                onContinue()
            }
        )
    }

    @JvmStatic
    fun showRewardedAd(
        activity: Activity,
        onRewardEarned: () -> Unit,
        onAdClosed: () -> Unit = {},
        onAdFailed: () -> Unit = {}
    ) {
        // Premium users get the reward and close callbacks at once and see no ad.
        if (AdsManager.isUserPremium(activity)) {
            onRewardEarned()
            onAdClosed()
            return
        }

        // A leftover showing flag is cleared only when no show waits for its callbacks.
        if (isAdReady() && onAdClosedCallback == null) {
            isShowingAd.set(false)
        }

        if (AdsManager.isFullScreenAdShowing.get()) {
            Log.w(TAG, "Show Ad skipped: Another full-screen ad is already showing.")
            onAdFailed()
            return
        }

        // getAndSet claims the showing slot atomically, so a second caller that arrives while it
        // is held fails instead of showing a second ad.
        if (isShowingAd.getAndSet(true)) {
            Log.w(TAG, "Show Ad skipped: Already showing another ad.")
            onAdFailed()
            return
        }

        if (activity.isFinishing || activity.isDestroyed) {
            isShowingAd.set(false)
            onAdFailed()
            return
        }

        // Watchdog: clear the showing flags if no full-screen ad appeared within 5 seconds
        mainScope.launch {
            // This coroutine is not kept or cancelled, so it also runs after a normal show; it
            // resets state only if isFullScreenAdShowing is still false after 5000 ms.
            delay(5000L)
            if (isShowingAd.get() && !AdsManager.isFullScreenAdShowing.get()) {
                Log.e(TAG, "Ad stuck in showing state. Forcing reset.")
                isShowingAd.set(false)
                isLoadingAd.set(false)
                AdsManager.globalAdLock = false
            }
        }

        if (isAdReady()) {
            Log.d(TAG, "Ad is ready. Showing now.")
            // The callbacks are stored before showAd so that listener events fired during the show
            // can find them.
            onRewardEarnedCallback = onRewardEarned
            onAdClosedCallback = onAdClosed
            onAdFailedCallback = onAdFailed
            rewardedAd?.showAd(activity)
        } else {
            // The slot claimed above is released before failing, so a later call can show once the
            // new load finishes.
            isShowingAd.set(false)
            Log.w(TAG, "Show Ad failed: Ad not ready or expired. Triggering a new load.")
            loadAd(activity.applicationContext)
            onAdFailed()
        }
    }

    @JvmStatic
    fun showAdThenNavigate(activity: Activity, onContinue: Runnable) {
        showAdThenNavigate(activity) { onContinue.run() }
    }

    @JvmStatic
    fun showRewardedAd(
        fragment: Fragment,
        onRewardEarned: () -> Unit,
        onAdClosed: () -> Unit = {},
        onAdFailed: () -> Unit = {}
    ) {
        // The fragment must be attached and resumed, and its activity must be live; otherwise only
        // onAdFailed runs and no state changes.
        if (fragment.isAdded && fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            val activity = fragment.activity
            if (activity != null && !activity.isFinishing) {
                showRewardedAd(activity, onRewardEarned, onAdClosed, onAdFailed)
            } else {
                onAdFailed()
            }
        } else {
            onAdFailed()
        }
    }

    private fun createAd(context: Context): MaxRewardedAd? {
        val rewardedAdUnitId = AdsManager.getRewardedAdUnitId()

        if (rewardedAdUnitId.isNullOrEmpty()) {
            Log.e(TAG, "ApplovinRewarded Ad Unit ID is missing.")
            return null
        }

        // The listener below is attached whenever createAd runs, and loadAd calls createAd only
        // while rewardedAd is null.
        val maxRewarded = MaxRewardedAd.getInstance(rewardedAdUnitId)

        maxRewarded.setListener(object : MaxRewardedAdListener {
            override fun onAdClicked(ad: MaxAd) {
                AdsManager.globalAdLock = true
                Log.d(TAG, "Rewarded ad clicked.")
            }

            override fun onAdDisplayed(ad: MaxAd) {
                AdsManager.globalAdLock = true
                AdsManager.isFullScreenAdShowing.set(true)
                isShowingAd.set(true)
                Log.d(TAG, "Rewarded ad displayed.")
            }

            override fun onAdHidden(ad: MaxAd) {
                AdsManager.globalAdLock = false
                AdsManager.isFullScreenAdShowing.set(false)
                AdsManager.adJustClosed.set(true)
                isShowingAd.set(false)

                // The callback is copied before destroyCallbacks clears the field, then run 200 ms
                // later on the main looper.
                val closedCallback = onAdClosedCallback
                destroyCallbacks()

                Handler(Looper.getMainLooper()).postDelayed({ closedCallback?.invoke() }, 200)

                // Clearing the loading flag first keeps loadAd's getAndSet guard from skipping the
                // reload.
                isLoadingAd.set(false)
                loadAd(context.applicationContext)
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                AdsManager.globalAdLock = false
                AdsManager.isFullScreenAdShowing.set(false)
                isShowingAd.set(false)
                Log.e(TAG, "Rewarded ad display failed: ${error.message}")

                // The failure callback runs before the fields are cleared, because afterwards it
                // would be null.
                onAdFailedCallback?.invoke()
                destroyCallbacks()

                isLoadingAd.set(false)
                loadAd(context.applicationContext)
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                isLoadingAd.set(false)
                // For example, the first failure waits 2^1 = 2 s and the third waits 8 s; from the
                // sixth failure on, the wait stays at 2^6 = 64 s.
                retryAttempt++
                // Exponential backoff, capped at 2^6 seconds
                val retryDelay = TimeUnit.SECONDS.toMillis(
                    2.0.pow(min(6, retryAttempt)).toLong()
                )
                Log.w(TAG, "FAILURE: Rewarded ad load failed: ${error.message}. Retrying in ${retryDelay / 1000}s...")
                // The delay runs on the IO scope, and the work then hops back to the main scope to
                // call loadAd.
                ioScope.launch {
                    delay(retryDelay)
                    mainScope.launch {
                        loadAd(context.applicationContext)
                    }
                }
            }

            override fun onAdLoaded(ad: MaxAd) {
                isLoadingAd.set(false)
                retryAttempt = 0
                Log.i(TAG, "SUCCESS: ApplovinRewarded ad loaded.")
            }

            override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                Log.d(TAG, "User earned reward: ${reward.amount} ${reward.label}")
                // Does nothing if no show is pending, because the callback field is then null.
                onRewardEarnedCallback?.invoke()
            }
        })

        return maxRewarded
    }

    @JvmStatic
    fun destroy() {
        destroyAdObject()
        isLoadingAd.set(false)
        isShowingAd.set(false)
        retryAttempt = 0
        destroyCallbacks()
        AdsManager.isFullScreenAdShowing.set(false)
        Log.d(TAG, "RewardedAds module fully reset.")
    }

    private fun destroyAdObject() {
        rewardedAd?.destroy()
        rewardedAd = null
        Log.d(TAG, "Rewarded ad object destroyed.")
    }

    private fun destroyCallbacks() {
        onAdClosedCallback = null
        onAdFailedCallback = null
        onRewardEarnedCallback = null
    }

    @JvmStatic
    fun isAdReady(): Boolean {
        // Returns false when no ad object exists yet.
        return rewardedAd?.isReady == true
    }

    @JvmStatic
    fun loadAd(context: Context) {
        // Premium users or an uninitialized SDK make loading a no-op.
        if (AdsManager.isUserPremium(context) || !AdsManager.isSdkInitialized()) {
            return
        }

        // A ready ad needs no load; a showing flag still set at this point is treated as stale and
        // cleared.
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

        // Only one load can be in flight at a time; concurrent callers return here.
        if (isLoadingAd.getAndSet(true)) {
            return
        }

        if (!AdsManager.isNetworkAvailable(context.applicationContext)) {
            isLoadingAd.set(false)
            return
        }

        // The ad object is created lazily and reused for later loads.
        if (rewardedAd == null) {
            rewardedAd = createAd(context.applicationContext)
        }

        // If createAd returned null because the unit id is missing, the loading flag is released
        // so later calls can try again.
        rewardedAd?.loadAd() ?: run {
            isLoadingAd.set(false)
        }
    }
}
