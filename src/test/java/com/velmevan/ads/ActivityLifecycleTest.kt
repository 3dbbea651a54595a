/*
 * Robolectric tests of how activity lifecycle events drive the ads module. Once the SDK has
 * started, creating an activity preloads app-open, interstitial, rewarded and native ads, and a
 * native preload is skipped when a screen comes within 30 s of the last one. Destroying an
 * activity removes its banner, destroys its native ad and clears currentActivity if it was that
 * activity. isFullScreenAdShowing is cleared on destroy only while globalAdLock is not held.
 */
package com.velmevan.ads

import android.view.View
import com.applovin.mediation.StandInAd
import com.velmevan.ads.Host.app
import com.velmevan.ads.Host.idle
import com.velmevan.ads.Host.idleFor
import com.velmevan.calculator.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityLifecycleTest {

    @Test
    fun activityCreatedOnceTheSdkIsReadyPreloadsEveryFormatAndNativeAtMostEvery30s() {
        Host.reset()
        Host.storeConsent()
        // With consent stored, initialize starts the SDK at once; idle lets its completion
        // callback run.
        AdsManager.initialize(app)
        idle()
        assertTrue(AdsManager.isSdkInitialized())
        // No activity exists yet, so nothing has been preloaded.
        assertFalse(AppOpenAds.isAdReady())

        val activity = Robolectric.buildActivity(PlainActivity::class.java).setup().get()
        // Four seconds of looper time are enough for the preloads started by the new activity to
        // finish.
        idleFor(4_000)

        assertTrue(AppOpenAds.isAdReady())
        assertTrue(InterstitialAds.isAdReady())
        assertTrue(RewardedAds.isAdReady())
        assertFalse("native cache filled", NativeAds.isCacheEmptyAndNoPendingRequests())

        // The cached native ad goes to a slot; a second screen within 30 s preloads no native ad.
        NativeAds.loadAndShowNativeAd(activity, activity.slot)
        // Handing the cached ad to a slot empties the cache.
        assertTrue(NativeAds.isCacheEmptyAndNoPendingRequests())
        Robolectric.buildActivity(PlainActivity::class.java).setup()
        idleFor(4_000)
        assertTrue(NativeAds.isCacheEmptyAndNoPendingRequests())
    }

    @Test
    fun destroyedActivityLosesItsAdsAndTheFlagsFollowTheLock() {
        val first = Host.start()
        val a = first.get()
        BannerAds.loadAndShowBannerAds(a, a.slot)
        NativeAds.loadAndShowNativeAd(a, a.slot2)
        idle()
        // The native ad is kept as a tag on its slot, which lets the destroy step below check it.
        val nativeAd = a.slot2.getTag(R.id.native_ad_tag) as StandInAd
        assertEquals(View.VISIBLE, a.slot.visibility)

        val b = Robolectric.buildActivity(PlainActivity::class.java).setup().get()
        // The activity set up most recently becomes currentActivity.
        assertSame(b, AdsManager.currentActivity)

        // While a full-screen ad holds the lock, destroying a screen leaves the flag alone.
        AdsManager.globalAdLock = true
        AdsManager.isFullScreenAdShowing.set(true)
        // Destroying the first screen strips its banner and destroys its native ad.
        first.pause().stop().destroy()

        assertEquals(0, a.slot.childCount)
        assertTrue(nativeAd.isDestroyed)
        assertTrue(AdsManager.isFullScreenAdShowing.get())
        assertSame("another screen's destruction keeps the current one", b, AdsManager.currentActivity)

        AdsManager.globalAdLock = false
        // With the lock released, destroying any screen clears the flag.
        Robolectric.buildActivity(PlainActivity::class.java).setup().pause().stop().destroy()
        assertFalse(AdsManager.isFullScreenAdShowing.get())
    }

    @Test
    fun destroyingTheCurrentActivityClearsIt() {
        val controller = Host.start()
        assertSame(controller.get(), AdsManager.currentActivity)
        controller.pause().stop().destroy()
        // Destroying the activity that is current sets currentActivity to null.
        assertNull(AdsManager.currentActivity)
    }
}
