/*
 * Drives NativeAds through a real activity, checking which fields of a native ad reach the view,
 * how preloaded ads are cached and handed out, how a slot requested before the SDK is ready gets
 * replayed, which failure codes are retried and how often, and what destroy() reaches. Every test
 * starts from Host.start() or Host.reset(), because NativeAds and its scopes outlive a single
 * test. Before a load, a test sets StandIn.next to the ad or failure code that the load should
 * meet. The rendered view is read back as the slot's first child, or through the ad stored under
 * R.id.native_ad_tag.
 */
package com.velmevan.ads

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import com.applovin.mediation.StandInAd
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.sdk.StandIn
import com.velmevan.ads.Host.app
import com.velmevan.ads.Host.idle
import com.velmevan.calculator.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeAdsTest {

    /**
     * Leave ad null to clear StandIn.next before the load. idle() runs the main-looper work that
     * attaches the view. If nothing was added to the slot, getChildAt(0) is null and the cast
     * throws, so a failed load fails the test here and not at a later assert.
     */
    private fun show(a: PlainActivity, ad: MaxNativeAd? = null): MaxNativeAdView {
        StandIn.next = ad
        NativeAds.loadAndShowNativeAd(a, a.slot)
        idle()
        return a.slot.getChildAt(0) as MaxNativeAdView
    }

    /**
     * Only VISIBLE counts as shown, so both INVISIBLE and GONE are treated as hidden.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun nativeAdShowsInItsSlot() {
        val a = Host.start().get()
        val view = show(a)
        assertEquals(View.VISIBLE, a.slot.visibility)
        assertEquals("Stand-in ad YOUR_NATIVE_AD_UNIT_ID", view.findViewById<TextView>(R.id.title_text_view).text.toString())
    }

    @Test
    fun adWithEveryFieldShowsThemAll() {
        val a = Host.start().get()
        val media = View(a)
        val view = show(a, MaxNativeAd.Builder().setTitle("Calc").setAdvertiser("Acme").setStarRating(4.5)
            .setIcon(MaxNativeAd.MaxNativeAdImage(ColorDrawable(0xff3366cc.toInt()))).setMediaView(media).setOptionsView(View(a)).build())

        assertTrue(view.shown(R.id.media_view_container))
        // The ad's own media view must be moved into the container, not copied, so the test
        // compares parents by identity.
        assertSame(media.parent, view.findViewById(R.id.media_view_container))
        assertTrue(view.shown(R.id.icon_container))
        assertTrue(view.shown(R.id.ad_options_container))
        assertEquals(4.5f, view.findViewById<RatingBar>(R.id.star_rating_view).rating, 0.01f)
        assertTrue(view.shown(R.id.star_rating_view))
        assertEquals("Acme", view.findViewById<TextView>(R.id.advertiser_textView).text.toString())
        assertTrue(view.shown(R.id.advertiser_textView))
    }

    @Test
    fun adWithNoFieldsHidesTheirViews() {
        val a = Host.start().get()
        val view = show(a, MaxNativeAd.Builder().setTitle("Calc").build())
        for (id in listOf(R.id.media_view_container, R.id.icon_container, R.id.ad_options_container, R.id.star_rating_view, R.id.advertiser_textView)) {
            assertFalse(view.shown(id))
        }
    }

    @Test
    fun ratingShowsFromThreeCappedAtFiveAndLinkAdvertisersAreHidden() {
        val a = Host.start().get()
        // A rating of 2.0 is below the threshold of three and stays hidden. An advertiser that is
        // a link is hidden as well.
        var view = show(a, MaxNativeAd.Builder().setStarRating(2.0).setAdvertiser("https://acme.example").build())
        assertFalse(view.shown(R.id.star_rating_view))
        assertFalse(view.shown(R.id.advertiser_textView))

        // A rating of 7.0 is shown but clamped, so the bar reads 5.
        view = show(a, MaxNativeAd.Builder().setStarRating(7.0).build())
        assertTrue(view.shown(R.id.star_rating_view))
        assertEquals(5f, view.findViewById<RatingBar>(R.id.star_rating_view).rating, 0.01f)
    }

    @Test
    fun preloadedAdIsTakenAtOnceAndAFreshPreloadServesAWaitingSlotFirst() {
        val a = Host.start().get()
        NativeAds.preloadAds(a)
        idle()
        assertFalse(NativeAds.isCacheEmptyAndNoPendingRequests())
        // No idle() comes before the asserts, so the cached ad must be placed synchronously inside
        // loadAndShowNativeAd.
        NativeAds.loadAndShowNativeAd(a, a.slot)
        assertTrue("shown from the cache without a load", a.slot.getChildAt(0) is MaxNativeAdView)
        assertTrue(NativeAds.isCacheEmptyAndNoPendingRequests())

        // The preload is started but not idled before slot2 asks. After idle the cache is still
        // empty, so the fresh ad went to the waiting slot and was not left in the cache.
        NativeAds.preloadAds(a)
        NativeAds.loadAndShowNativeAd(a, a.slot2)
        idle()
        assertTrue(a.slot2.getChildAt(0) is MaxNativeAdView)
        assertTrue(NativeAds.isCacheEmptyAndNoPendingRequests())
    }

    @Test
    fun slotQueuedBeforeTheSdkIsReadyIsReplayedOnceAttached() {
        Host.reset()
        Host.storeConsent()
        AdsManager.initialize(app)
        // The activity is only created and not resumed, so the request has to be queued and the
        // slot stays GONE.
        val controller = Robolectric.buildActivity(PlainActivity::class.java).create()
        val a = controller.get()
        NativeAds.loadAndShowNativeAd(a, a.slot)
        assertEquals(View.GONE, a.slot.visibility)

        controller.start().resume().visible()
        idle()
        // The slot is checked only after the activity is visible and has gone through a further
        // pause and resume.
        controller.pause().resume()
        idle()

        assertEquals(View.VISIBLE, a.slot.visibility)
        assertTrue(a.slot.getChildAt(0) is MaxNativeAdView)
    }

    @Test
    fun listedFailureCodesAreRetriedAndOthersAreNot() {
        val a = Host.start().get()
        // The retry delay runs on real time, so idleUntil polls the wall clock. A plain idle()
        // would not reach it.
        StandIn.next = -1
        NativeAds.loadAndShowNativeAd(a, a.slot)
        assertTrue("retried after 2 s", Host.idleUntil { a.slot.childCount > 0 })

        // Code 500 is not on the retry list. Waiting 3 s, longer than the retry delay of code -1,
        // shows that no second attempt fills slot2.
        StandIn.next = 500
        NativeAds.loadAndShowNativeAd(a, a.slot2)
        Host.idleUntil(3_000) { false }
        assertEquals(0, a.slot2.childCount)
    }

    @Test
    fun noFillIsRetriedOnlyOnTheFirstAttemptAndListedCodesAtMostTwice() {
        val a = Host.start().get()
        // The first code fails the initial load. Each later code is set only once StandIn.next is
        // back to null, meaning the previous code was used up by an attempt. This way each retry
        // meets exactly the next listed failure.
        fun failNext(vararg codes: Int, slot: android.view.ViewGroup) {
            StandIn.next = codes[0]
            NativeAds.loadAndShowNativeAd(a, slot)
            idle()
            for (code in codes.drop(1)) {
                StandIn.next = code
                assertTrue("retried", Host.idleUntil { StandIn.next == null })
            }
            // A further attempt would succeed and fill the slot.
            Host.idleUntil(5_000) { slot.childCount > 0 }
            assertEquals(0, slot.childCount)
        }
        // With 204 then 204, the first attempt is retried once but the retry's 204 is not. With
        // three -1 codes there are two retries and no third.
        failNext(204, 204, slot = a.slot)
        failNext(-1, -1, -1, slot = a.slot2)
    }

    @Test
    fun destroyDestroysShownAndCachedAds() {
        val a = Host.start().get()
        show(a)
        val shown = a.slot.getTag(R.id.native_ad_tag) as StandInAd
        NativeAds.preloadAds(a)
        idle()
        NativeAds.loadAndShowNativeAd(a, a.slot2)
        // The slot2 load is taken from the cache synchronously, so its tag can be read without
        // idling.
        val cached = a.slot2.getTag(R.id.native_ad_tag) as StandInAd

        NativeAds.destroy()

        assertTrue(shown.isDestroyed)
        assertTrue(cached.isDestroyed)
    }
}
