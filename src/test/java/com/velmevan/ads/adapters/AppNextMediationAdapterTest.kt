/*
 * Tests AppNextMediationAdapter against the Appnext classes, with both of the core's server URLs
 * pointed at a MockWebServer that is started fresh for each test. setUp clears StandIn.next, the
 * AppnextSDK singleton and the adapter's static isSdkInitialized flag, so each test initializes
 * from nothing. The loadNative helper puts an AppnextNativeApp in StandIn.next, loads it, and
 * polls in real time for onNativeAdLoaded, since image loading does not finish on the main looper
 * alone. The tests cover initialization and consent, banner sizing, native assets and interaction,
 * refusal of full-screen formats, and how error messages map to codes.
 */
package com.velmevan.ads.adapters

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.applovin.sdk.AppLovinSdk
import com.appnext.adunits.banner.BannerSize
import com.appnext.adunits.banner.BannerView
import com.appnext.core.StandIn
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.domain.model.AppnextNativeApp
import com.velmevan.ads.Host
import com.velmevan.ads.Host.idle
import com.velmevan.ads.adapters.appnext.AppNextMediationAdapter
import com.velmevan.calculator.R
import com.velmevan.example.AdapterParameters
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class AppNextMediationAdapterTest {
    private val server = MockWebServer()
    private lateinit var activity: Activity
    private lateinit var adapter: AppNextMediationAdapter
    private val events = Events()
    private val params = AdapterParameters(placementId = "an-1")

    @Before
    fun setUp() {
        server.start()
        // The Appnext core's servers: a local one that has nothing to offer.
        System.setProperty("appnext.baseUrl", server.url("/").toString())
        System.setProperty("appnext.analyticsBaseUrl", server.url("/").toString())
        StandIn.next = null
        // Clearing INSTANCE lets AppnextSDK.getInstance() build a new core, so isInitialized() and
        // hasConsent() reflect only this test's calls.
        AppnextSDK::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        AppNextMediationAdapter::class.java.getDeclaredField("isSdkInitialized").apply { isAccessible = true }.setBoolean(null, false)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        adapter = AppNextMediationAdapter(AppLovinSdk.getInstance(activity))
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Empty URLs mean no icon, no wide image and no video unless a test passes them.
     */
    private fun app(icon: String = "", wide: String = "", video: String = "") =
        AppnextNativeApp("b-1", "Calc", "Sums fast", "Install", "Acme", "4.5", icon, wide, video)

    private fun loadNative(app: AppnextNativeApp): MaxNativeAd {
        StandIn.next = app
        adapter.loadNativeAd(params, activity, events.native)
        assertTrue(Host.idleUntil { "onNativeAdLoaded" in events.calls })
        return events.last("onNativeAdLoaded")[0] as MaxNativeAd
    }

    @Test
    fun initializeStartsTheAppnextCoreOnceAndHandsOnConsent() {
        val statuses = mutableListOf<MaxAdapter.InitializationStatus>()
        // The first initialize starts the core with consent false and reports success once the
        // looper runs.
        adapter.initialize(AdapterParameters(consent = false), activity) { s, _ -> statuses += s }
        idle()
        assertEquals(listOf(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS), statuses)
        assertTrue(AppnextSDK.getInstance().isInitialized())
        assertFalse(AppnextSDK.getInstance().hasConsent())

        // The second call reports success without an idle, and consent stays false. Consent is
        // handed on only when the core first starts.
        adapter.initialize(AdapterParameters(consent = true), activity) { s, _ -> statuses += s }
        assertEquals("later calls report success at once", 2, statuses.size)
        assertFalse(AppnextSDK.getInstance().hasConsent())
    }

    @Test
    fun bannerLoadsAViewOfTheFormatsSize() {
        // The LEADER format maps to BannerSize.LARGE_BANNER. Loaded and displayed are both
        // reported once the looper runs.
        adapter.loadAdViewAd(params, MaxAdFormat.LEADER, activity, events.banner)
        idle()
        assertEquals(listOf("onAdViewAdLoaded", "onAdViewAdDisplayed"), events.calls)
        val banner = events.last("onAdViewAdLoaded")[0] as BannerView
        assertSame(BannerSize.LARGE_BANNER, banner.size)
        assertEquals("an-1", banner.placementId)
    }

    @Test
    fun nativeAdGetsItsIconThroughGlideAndReportsClicksAndImpressions() {
        // A 4x4 PNG is encoded in memory and queued as the only reply, for the icon request.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.enqueue(MockResponse().setBody(Buffer().write(png.toByteArray())).setHeader("Content-Type", "image/png"))
        val ad = loadNative(app(icon = server.url("/icon.png").toString()))
        assertEquals("Calc", ad.title)
        assertEquals("Acme", ad.advertiser)
        assertEquals(4.5, ad.starRating!!, 0.0)
        assertNotNull("icon", ad.icon?.drawable)
        // With neither a video nor a wide image URL, mediaView is null.
        assertNull("no video and no wide image: no media", ad.mediaView)

        val view = MaxNativeAdView(MaxNativeAdViewBinder.Builder(R.layout.native_banner_applovin).build(), activity)
        val clickable = mutableListOf<View>()
        // The five views in clickable are the ones the adapter registered. Clicking the title
        // reports onNativeAdClicked, and onNativeAdDisplayed is already recorded before it.
        assertTrue(ad.prepareForInteraction(clickable, view))
        assertEquals(5, clickable.size)
        view.findViewById<View>(R.id.title_text_view).performClick()
        assertEquals(listOf("onNativeAdLoaded", "onNativeAdDisplayed", "onNativeAdClicked"), events.calls)
    }

    @Test
    fun nativeMediaIsTheVideoElseTheWideImageAndAFailedIconStillGivesTheAd() {
        // No reply is queued for this icon path, and the wide image points at port 9 on localhost.
        // The ad is still delivered, with a null icon, and its media is an ImageView even though
        // the image did not load.
        val withWide = loadNative(app(icon = server.url("/missing.png").toString(), wide = "http://localhost:9/wide.png"))
        assertNull("a failed icon leaves the ad without one", withWide.icon)
        assertTrue(withWide.mediaView is ImageView)

        // Both lists are cleared so that last() and the call order refer only to the second load.
        events.calls.clear()
        events.args.clear()
        val withVideo = loadNative(app(wide = "http://localhost:9/wide.png", video = "http://localhost:9/v.mp4"))
        // When a video is given, media is a FrameLayout holding the image first and a VideoView
        // second.
        val container = withVideo.mediaView as FrameLayout
        assertTrue(container.getChildAt(0) is ImageView)
        assertTrue(container.getChildAt(1) is android.widget.VideoView)
    }

    @Test
    fun interstitialAndRewardedAreRefused() {
        // All four calls fail at once with INVALID_CONFIGURATION, so no idle is needed before the
        // assert.
        adapter.loadInterstitialAd(params, activity, events.interstitial)
        adapter.showInterstitialAd(params, activity, events.interstitial)
        adapter.loadRewardedAd(params, activity, events.rewarded)
        adapter.showRewardedAd(params, activity, events.rewarded)
        val invalid = MaxAdapterError.INVALID_CONFIGURATION.code
        assertEquals(listOf("onInterstitialAdLoadFailed:$invalid", "onInterstitialAdDisplayFailed:$invalid",
            "onRewardedAdLoadFailed:$invalid", "onRewardedAdDisplayFailed:$invalid"), events.calls)
    }

    @Test
    fun errorsAreMappedByMessageAndBlankPlacementsRefused() {
        // Each message is put in StandIn.next for one banner load, and the failure code is looked
        // up from the text of the message.
        for ((message, code) in listOf("No Ads available" to 204, "Connection Error" to -5207, "Timeout" to -5206, "Ad Not Ready" to -5205, "Bad request" to -5200)) {
            StandIn.next = message
            adapter.loadAdViewAd(params, MaxAdFormat.BANNER, activity, events.banner)
            idle()
            assertEquals("onAdViewAdLoadFailed:$code", events.calls.last())
        }
        // An empty placement is refused synchronously, before any load is started.
        adapter.loadAdViewAd(AdapterParameters(placementId = ""), MaxAdFormat.BANNER, activity, events.banner)
        assertEquals("onAdViewAdLoadFailed:${MaxAdapterError.INVALID_CONFIGURATION.code}", events.calls.last())
    }
}
