/*
 * Robolectric tests for interstitial, rewarded and app-open ads, which show as dialogs closed
 * through a button. Showing an ad sets globalAdLock and isFullScreenAdShowing, and closing it
 * releases both, runs the caller's continuation and loads the next ad. A show fails or skips when
 * no ad is ready, another full-screen ad is up, the activity is finishing, the fragment is not
 * added or the user is premium. A failed load is retried after a delay, and a watchdog clears a
 * show that never appeared. App-open ads show when the app returns to the foreground, unless the
 * lock is held or another full-screen ad is showing.
 */
package com.velmevan.ads

import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.applovin.sdk.StandIn
import com.velmevan.ads.Host.app
import com.velmevan.ads.Host.idle
import com.velmevan.ads.Host.idleFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FullScreenAdsTest {

    /**
     * The ad shows as a dialog here, so its visibility is read from the latest dialog.
     */
    private fun adShowing() = ShadowDialog.getLatestDialog()?.isShowing == true

    /** Presses the full-screen ad's Close button, then lets the 200 ms close callback run. */
    private fun closeAd() {
        // The Close button is the second child of the dialog's root view.
        val root = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (root.getChildAt(1) as Button).performClick()
        // 300 ms covers the 200 ms delay before the close callback runs.
        idleFor(300)
    }

    private fun premium() = app.getSharedPreferences("ads_manager_prefs", 0).edit().putBoolean("is_premium_user", true).commit()

    /**
     * commitNow adds the fragment synchronously; idle then lets it reach the resumed state.
     */
    private fun addedFragment(a: PlainActivity) = Fragment().also {
        a.supportFragmentManager.beginTransaction().add(it, "f").commitNow()
        idle()
    }

    // ---- Interstitial ----

    @Test
    fun interstitialShowsThenNavigatesAndLoadsTheNext() {
        val a = Host.start().get()
        InterstitialAds.loadAd(a)
        idle()
        assertTrue(InterstitialAds.isAdReady())
        var continued = false

        InterstitialAds.showAdThenNavigate(a) { continued = true }
        assertTrue(adShowing())
        // While the ad is up, both flags are set and the navigation waits.
        assertTrue(AdsManager.globalAdLock && AdsManager.isFullScreenAdShowing.get())
        assertFalse(continued)

        closeAd()
        // Closing the ad runs the navigation, releases both flags and starts the next load.
        assertTrue(continued)
        assertFalse(AdsManager.globalAdLock || AdsManager.isFullScreenAdShowing.get())
        assertTrue("the next ad loaded", InterstitialAds.isAdReady())
    }

    @Test
    fun interstitialShowFailsAtOnceWhenItCannotShow() {
        val a = Host.start().get()
        var failed = 0
        // No ad ready: failure, and a load starts.
        InterstitialAds.showInterstitialAd(a, onAdClosed = {}, onAdFailed = { failed++ })
        // onAdFailed runs synchronously, so the count is already 1 before idling.
        assertEquals(1, failed)
        idle()
        assertTrue(InterstitialAds.isAdReady())

        // Another full-screen ad on screen also fails the show.
        AdsManager.isFullScreenAdShowing.set(true)
        InterstitialAds.showInterstitialAd(a, onAdClosed = {}, onAdFailed = { failed++ })
        assertEquals(2, failed)
        AdsManager.isFullScreenAdShowing.set(false)

        // A finishing activity can't host the ad.
        a.finish()
        InterstitialAds.showInterstitialAd(a, onAdClosed = {}, onAdFailed = { failed++ })
        assertEquals(3, failed)
        assertFalse(adShowing())
    }

    @Test
    fun premiumUserIsClosedWithoutAnAd() {
        val a = Host.start().get()
        InterstitialAds.loadAd(a)
        idle()
        premium()
        var closed = false
        InterstitialAds.showInterstitialAd(a, onAdClosed = { closed = true }, onAdFailed = {})
        assertTrue(closed)
        assertFalse(adShowing())
    }

    @Test
    fun interstitialFragmentFormShowsOnlyForAnAddedResumedFragment() {
        val a = Host.start().get()
        InterstitialAds.loadAd(a)
        idle()
        // A fragment that was never added shows nothing.
        InterstitialAds.showInterstitialAd(Fragment())
        assertFalse(adShowing())

        InterstitialAds.showInterstitialAd(addedFragment(a))
        assertTrue(adShowing())
    }

    @Test
    fun failedInterstitialLoadIsRetriedWithBackoff() {
        val a = Host.start().get()
        // Setting StandIn.next before loading makes this first load fail, as the assertion after
        // idle shows.
        StandIn.next = 500
        val start = System.currentTimeMillis()
        InterstitialAds.loadAd(a)
        idle()
        assertFalse(InterstitialAds.isAdReady())
        assertTrue(Host.idleUntil { InterstitialAds.isAdReady() })
        // The retry comes from a delayed reload, so at least 2 s pass before an ad is ready.
        assertTrue("first retry after 2 s", System.currentTimeMillis() - start >= 2_000)
    }

    @Test
    fun watchdogClearsAShowThatNeverAppeared() {
        val a = Host.start().get()
        InterstitialAds.loadAd(a)
        idle()
        InterstitialAds.showInterstitialAd(a)
        // The display never reached the app.
        AdsManager.isFullScreenAdShowing.set(false)
        idleFor(5_000)
        assertFalse(InterstitialAds.isShowingAd.get())
        assertFalse(AdsManager.globalAdLock)
    }

    // ---- Rewarded ----

    @Test
    fun rewardedAdRewardsOnCloseThenNavigates() {
        val a = Host.start().get()
        RewardedAds.loadAd(a)
        idle()
        assertTrue(RewardedAds.isAdReady())
        var continued = false

        RewardedAds.showAdThenNavigate(a) { continued = true }
        assertTrue(adShowing())
        // The navigation waits until the ad is closed.
        assertFalse(continued)

        closeAd()
        assertTrue(continued)
        assertFalse(AdsManager.isFullScreenAdShowing.get())
    }

    @Test
    fun rewardedBranches() {
        val a = Host.start().get()
        var continued = false
        // No ad ready: continue at once, and a load starts.
        RewardedAds.showAdThenNavigate(a) { continued = true }
        // With no ad ready, navigation goes on at once instead of failing.
        assertTrue(continued)
        assertFalse(adShowing())
        idle()
        assertTrue(RewardedAds.isAdReady())

        var failed = false
        // The fragment form reports a fragment that isn't added through onAdFailed.
        RewardedAds.showRewardedAd(Fragment(), onRewardEarned = {}, onAdFailed = { failed = true })
        assertTrue("a fragment that is not added", failed)

        premium()
        var rewarded = false
        // A premium user gets the reward straight away, with no ad shown.
        RewardedAds.showRewardedAd(a, onRewardEarned = { rewarded = true })
        assertTrue(rewarded)
        assertFalse(adShowing())
        continued = false
        RewardedAds.showAdThenNavigate(a) { continued = true }
        assertTrue("a premium user with an ad still loaded continues", continued)
    }

    // ---- App open ----

    @Test
    fun appOpenAdShowsWhenTheAppComesBackToTheForeground() {
        val controller = Host.start()
        AppOpenAds.loadAdIfNecessary(controller.get())
        idle()
        assertTrue(AppOpenAds.isAdReady())

        // Stopping and starting the only activity takes the started count from 0 to 1, which calls
        // onAppForegrounded and shows the ready ad.
        controller.pause().stop()
        controller.start()
        assertTrue(adShowing())
        closeAd()
        assertFalse(AdsManager.isFullScreenAdShowing.get())
        assertTrue("the next ad loaded", AppOpenAds.isAdReady())
    }

    @Test
    fun appOpenWaitsForTheLockAndLoadsWhenNoneIsReady() {
        Host.start()
        // The start preloaded one; destroy resets it.
        AppOpenAds.destroy()
        assertFalse(AppOpenAds.isAdReady())
        AppOpenAds.onAppForegrounded()
        idle()
        assertTrue("none was ready: one loads", AppOpenAds.isAdReady())

        // A held lock blocks the show, and so does another full-screen ad on screen, so no dialog
        // ever appears.
        AdsManager.globalAdLock = true
        AppOpenAds.onAppForegrounded()
        assertNull(ShadowDialog.getLatestDialog())
        AdsManager.globalAdLock = false
        AdsManager.isFullScreenAdShowing.set(true)
        AppOpenAds.onAppForegrounded()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun failedAppOpenLoadIsRetriedOnceThenStops() {
        val a = Host.start().get()
        AppOpenAds.destroy()
        StandIn.next = 500
        AppOpenAds.loadAdIfNecessary(a)
        idle()
        // The retry consumes StandIn.next, which the wait for null detects; set again, it makes
        // the retry fail too, and three more seconds bring no further attempt.
        StandIn.next = 500
        assertTrue("one retry after 2 s", Host.idleUntil { StandIn.next == null })
        idle()
        Host.idleUntil(3_000) { false }
        assertFalse(AppOpenAds.isAdReady())
    }
}
