/*
 * Robolectric tests for banner placement. Anchored banners take the adaptive banner height, and
 * inline banners carry their adaptive type and height cap. Requests made before the SDK is ready
 * are queued and replayed once it starts, but only for slots attached to a window. A premium user
 * or a failed load leaves the slot hidden and empty, and a second load for a slot replaces the
 * first view and its tag.
 */
package com.velmevan.ads

import android.net.ConnectivityManager
import android.view.View
import android.widget.FrameLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.velmevan.ads.Host.app
import com.velmevan.ads.Host.idle
import com.velmevan.calculator.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerAdsTest {

    @Test
    fun anchoredAndInlineBannersShowInTheirSlots() {
        val a = Host.start().get()
        BannerAds.loadAndShowBannerAds(a, a.slot)
        // An inline banner with a height cap of 90, checked below through its configuration.
        BannerAds.loadAndShowInlineBannerAds(a, a.slot2, 90)
        idle()

        val anchored = a.slot.getChildAt(0) as MaxAdView
        assertEquals(View.VISIBLE, a.slot.visibility)
        // The anchored banner's layout height is the adaptive banner height for this activity,
        // converted from dp to pixels.
        assertEquals(AppLovinSdkUtils.dpToPx(a, MaxAdFormat.BANNER.getAdaptiveSize(a).height), anchored.layoutParams.height)
        val inline = a.slot2.getChildAt(0) as MaxAdView
        assertEquals(View.VISIBLE, a.slot2.visibility)
        assertEquals(MaxAdViewConfiguration.AdaptiveType.INLINE, inline.configuration.adaptiveType)
        assertEquals(90, inline.configuration.inlineMaximumHeight)
    }

    @Test
    fun requestsQueuedBeforeTheSdkIsReadyReplayOnlyForAttachedSlots() {
        Host.reset()
        // The activity exists before consent is stored and the SDK is started, so both requests
        // below have to queue.
        val a = Robolectric.buildActivity(PlainActivity::class.java).setup().get()
        Host.storeConsent()
        AdsManager.initialize(app)
        val detached = FrameLayout(a)
        BannerAds.loadAndShowBannerAds(a, a.slot)
        // This slot is never added to a window.
        BannerAds.loadAndShowBannerAds(a, detached)
        // A queued request keeps its slot hidden until the replay.
        assertEquals(View.GONE, a.slot.visibility)

        // Idling lets the SDK start; the queued requests are then replayed, and only the attached
        // slot gets a banner.
        idle()

        assertEquals(View.VISIBLE, a.slot.visibility)
        assertEquals(View.GONE, detached.visibility)
        assertEquals(0, detached.childCount)
    }

    @Test
    fun premiumUserGetsAHiddenSlotAndNoRequest() {
        val a = Host.start().get()
        // This is the preference AdsManager.isUserPremium reads.
        app.getSharedPreferences("ads_manager_prefs", 0).edit().putBoolean("is_premium_user", true).commit()
        BannerAds.loadAndShowBannerAds(a, a.slot)
        idle()
        assertEquals(View.GONE, a.slot.visibility)
        // No tag was set, so no banner was created for the slot.
        assertNull(a.slot.getTag(R.id.banner_ad_tag))
    }

    @Test
    fun failedLoadHidesTheSlot() {
        val a = Host.start().get()
        // With no active network, the load fails.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        BannerAds.loadAndShowBannerAds(a, a.slot)
        idle()
        assertEquals(View.GONE, a.slot.visibility)
        assertEquals(0, a.slot.childCount)
    }

    @Test
    fun secondLoadForTheSameSlotReplacesTheFirst() {
        val a = Host.start().get()
        BannerAds.loadAndShowBannerAds(a, a.slot)
        idle()
        val first = a.slot.getChildAt(0)
        BannerAds.loadAndShowBannerAds(a, a.slot)
        idle()
        // The second load removes the first view, so one child remains, the tag points to the new
        // view and the old one has no parent.
        assertEquals(1, a.slot.childCount)
        assertNotSame(first, a.slot.getChildAt(0))
        assertSame(a.slot.getChildAt(0), a.slot.getTag(R.id.banner_ad_tag))
        assertNull(first.parent)
    }
}
