/*
 * Tests TradPlusMediationAdapter through Events listeners, with StandIn.next and
 * StandIn.nextErrorMessage choosing how the TradPlus classes answer. setUp clears StandIn.next and
 * the adapter's static isSdkInitialized flag, then builds a new activity and adapter. Interstitial
 * and rewarded shows open a dialog, and closeFullScreen presses its close button, which brings the
 * hidden callbacks. The tests cover initialization gated on app_id, banner, interstitial and
 * rewarded flows, video errors turned into display failures, native rendering, shows with no ad
 * ready, and how error messages map to codes.
 */
package com.velmevan.ads.adapters

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.applovin.sdk.AppLovinSdk
import com.tradplus.ads.base.StandIn
import com.tradplus.ads.base.bean.TPAdError
import com.tradplus.ads.base.bean.TPAdInfo
import com.tradplus.ads.open.TradPlusSdk
import com.tradplus.ads.open.banner.TPBanner
import com.velmevan.ads.Host.idle
import com.velmevan.ads.adapters.tradplus.TradPlusMediationAdapter
import com.velmevan.calculator.R
import com.velmevan.example.AdapterParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TradPlusMediationAdapterTest {
    private lateinit var activity: Activity
    private lateinit var adapter: TradPlusMediationAdapter
    private val events = Events()
    private val params = AdapterParameters(placementId = "tp-1")

    @Before
    fun setUp() {
        StandIn.next = null
        // The adapter keeps its initialized flag for the process.
        TradPlusMediationAdapter::class.java.getDeclaredField("isSdkInitialized").apply { isAccessible = true }.setBoolean(null, false)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        adapter = TradPlusMediationAdapter(AppLovinSdk.getInstance(activity))
    }

    /**
     * This expects the dialog's content root to be a ViewGroup whose second child is the close
     * Button. Any other layout makes the casts throw.
     */
    private fun closeFullScreen() {
        val root = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (root.getChildAt(1) as Button).performClick()
        idle()
    }

    @Test
    fun initializeNeedsAnAppIdAndSucceedsOnlyFromTradPlus() {
        val statuses = mutableListOf<MaxAdapter.InitializationStatus>()
        // Without app_id, initialization fails synchronously.
        adapter.initialize(AdapterParameters(), activity) { s, _ -> statuses += s }
        assertEquals(listOf(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE), statuses)

        // With app_id, the id is passed to TradPlusSdk at once, but success is reported only after
        // the looper runs TradPlus' callback.
        adapter.initialize(AdapterParameters(Bundle().apply { putString("app_id", "app-9") }), activity) { s, _ -> statuses += s }
        assertEquals("success waits for TradPlus' callback", 1, statuses.size)
        assertEquals("app-9", TradPlusSdk.getAppId())
        idle()
        assertEquals(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, statuses.last())

        // Once the flag is set, even a call without app_id succeeds at once. The flag is checked
        // before app_id.
        adapter.initialize(AdapterParameters(), activity) { s, _ -> statuses += s }
        assertEquals("later calls complete at once", MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, statuses.last())
    }

    @Test
    fun bannerLoadsAndShows() {
        adapter.loadAdViewAd(params, MaxAdFormat.BANNER, activity, events.banner)
        idle()
        assertEquals(listOf("onAdViewAdLoaded", "onAdViewAdDisplayed"), events.calls)
        assertTrue(events.last("onAdViewAdLoaded")[0] is TPBanner)
    }

    @Test
    fun interstitialLoadsShowsAndHides() {
        adapter.loadInterstitialAd(params, activity, events.interstitial)
        idle()
        adapter.showInterstitialAd(params, activity, events.interstitial)
        idle()
        closeFullScreen()
        assertEquals(listOf("onInterstitialAdLoaded", "onInterstitialAdDisplayed", "onInterstitialAdHidden"), events.calls)
    }

    @Test
    fun rewardedLoadsShowsRewardsAndHides() {
        // The reward is reported between displayed and hidden, and hidden comes only after the
        // close button is pressed.
        adapter.loadRewardedAd(params, activity, events.rewarded)
        idle()
        adapter.showRewardedAd(params, activity, events.rewarded)
        idle()
        closeFullScreen()
        assertEquals(listOf("onRewardedAdLoaded", "onRewardedAdDisplayed", "onUserRewarded", "onRewardedAdHidden"), events.calls)
    }

    @Test
    fun playbackErrorAfterAShowIsADisplayFailure() {
        adapter.loadInterstitialAd(params, activity, events.interstitial)
        adapter.loadRewardedAd(params, activity, events.rewarded)
        idle()
        adapter.showInterstitialAd(params, activity, events.interstitial)
        adapter.showRewardedAd(params, activity, events.rewarded)
        // This reads the adapter's private tpInterstitial and tpReward fields and each ad's
        // listener, then calls onAdVideoError on each as TradPlus would. Both ads are shown first,
        // so each error arrives after a show.
        for (field in listOf("tpInterstitial", "tpReward")) {
            val ad = TradPlusMediationAdapter::class.java.getDeclaredField(field).apply { isAccessible = true }.get(adapter)!!
            val listener = ad.javaClass.getDeclaredField("listener").apply { isAccessible = true }.get(ad)
            listener.javaClass.getMethod("onAdVideoError", TPAdInfo::class.java, TPAdError::class.java)
                .apply { isAccessible = true }.invoke(listener, TPAdInfo("tp-1"), TPAdError(3, "Video playback error"))
        }
        idle()
        // A TradPlus error code of 3 with this message becomes -5200. The filter keeps only
        // display failures, interstitial first, as they were raised.
        assertEquals(listOf("onInterstitialAdDisplayFailed:-5200", "onRewardedAdDisplayFailed:-5200"), events.calls.filter { "DisplayFailed" in it })
    }

    @Test
    fun nativeAdRendersIntoTheLayoutMaxGives() {
        adapter.loadNativeAd(params, activity, events.native)
        idle()
        val ad = events.last("onNativeAdLoaded")[0] as MaxNativeAd
        // The title is built from the placement id.
        assertEquals("Stand-in ad tp-1", ad.title)

        val view = MaxNativeAdView(MaxNativeAdViewBinder.Builder(R.layout.native_banner_applovin).build(), activity)
        assertTrue(ad.prepareForInteraction(mutableListOf(), view))
        // The title and the CTA text "Open" are written into MAX's own layout, and clicking the
        // CTA reports a click after the display.
        assertEquals("Stand-in ad tp-1", view.findViewById<TextView>(R.id.title_text_view).text.toString())
        assertEquals("Open", view.findViewById<TextView>(R.id.cta_button).text.toString())
        view.findViewById<Button>(R.id.cta_button).performClick()
        assertEquals(listOf("onNativeAdLoaded", "onNativeAdDisplayed", "onNativeAdClicked"), events.calls)
    }

    @Test
    fun showsWhenNotReadyAndAfterDestroyAnswerAdNotReady() {
        // Showing before any load fails at once with AD_NOT_READY.
        adapter.showInterstitialAd(params, activity, events.interstitial)
        adapter.loadRewardedAd(params, activity, events.rewarded)
        idle()
        // After onDestroy, the rewarded ad that loaded can no longer be shown, so it also answers
        // AD_NOT_READY and no dialog is ever opened.
        adapter.onDestroy()
        adapter.showRewardedAd(params, activity, events.rewarded)
        val notReady = MaxAdapterError.AD_NOT_READY.code
        assertEquals(listOf("onInterstitialAdDisplayFailed:$notReady", "onRewardedAdLoaded", "onRewardedAdDisplayFailed:$notReady"), events.calls)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun errorsAreMappedByMessageAndBlankPlacementsRefused() {
        // "Network timeout" maps to -5207 even though it contains "timeout", so a message matching
        // both rules gets -5207, while "Request timeout" gets -5206. The error message adds the
        // TradPlus code in parentheses.
        for ((message, code) in listOf("No ad fill" to 204, "Network timeout" to -5207, "connection reset" to -5207, "Request timeout" to -5206, "Bad creative" to -5200)) {
            StandIn.next = 7
            StandIn.nextErrorMessage = message
            adapter.loadAdViewAd(params, MaxAdFormat.BANNER, activity, events.banner)
            idle()
            // last() with the code in the name throws if that exact entry is missing, so this line
            // also checks the code.
            val error = events.last("onAdViewAdLoadFailed:$code")[0] as MaxAdapterError
            assertEquals("$message (TradPlus Code: 7)", error.message)
        }
        // A placement of one space counts as blank and is refused synchronously.
        adapter.loadNativeAd(AdapterParameters(placementId = " "), activity, events.native)
        assertEquals("onNativeAdLoadFailed:${MaxAdapterError.INVALID_CONFIGURATION.code}", events.calls.last())
    }
}
