package com.velmevan.example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.applovin.sdk.AppLovinSdk
import com.velmevan.ads.adapters.appnext.AppNextMediationAdapter
import com.velmevan.ads.adapters.tradplus.TradPlusMediationAdapter
import com.velmevan.calculator.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.time.Duration

/** What MAX hands an adapter: the server parameters, consent, and the placement of a load. */
class AdapterParameters(
    private val server: Bundle = Bundle(),
    private val placementId: String? = null,
    private val consent: Boolean? = null,
) : MaxAdapterInitializationParameters, MaxAdapterResponseParameters {
    override fun getServerParameters() = server
    override fun hasUserConsent() = consent
    override fun getThirdPartyAdPlacementId() = placementId
}

/**
 * MAX loads custom network adapters by itself; the MAX stand-in does not mediate, so this does
 * MAX's part for the two adapters: it creates each with the AppLovinSdk, initializes it with server
 * parameters, loads and shows each format, renders native ads as MAX would, and prints every event.
 * Run it with: mvn -B -ntp test -Dtest=MediationExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class MediationExample {
    private lateinit var activity: Activity
    private lateinit var nativeSlot: FrameLayout

    @Test
    fun run() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        nativeSlot = FrameLayout(activity)
        activity.setContentView(nativeSlot)
        // The Appnext core's servers: unreachable here, so its update check simply finds nothing.
        System.setProperty("appnext.baseUrl", "http://localhost:9/")
        System.setProperty("appnext.analyticsBaseUrl", "http://localhost:9/")
        val sdk = AppLovinSdk.getInstance(activity)

        println("== TradPlus")
        drive(TradPlusMediationAdapter(sdk), Bundle().apply { putString("app_id", "demo-app") }, "tp-demo")
        println("== AppNext")
        drive(AppNextMediationAdapter(sdk), Bundle(), "an-demo")
    }

    private fun drive(adapter: MediationAdapterBase, server: Bundle, placement: String) {
        val params = AdapterParameters(server, placement, consent = true)
        adapter.initialize(params, activity) { status, error -> println("initialize: $status ${error ?: ""}") }
        idle()
        (adapter as com.applovin.mediation.adapter.MaxAdViewAdapter)
            .loadAdViewAd(params, MaxAdFormat.BANNER, activity, printing(MaxAdViewAdapterListener::class.java, "banner"))
        idle()

        val interstitial = adapter as com.applovin.mediation.adapter.MaxInterstitialAdapter
        val interstitialListener = printing(MaxInterstitialAdapterListener::class.java, "interstitial")
        interstitial.loadInterstitialAd(params, activity, interstitialListener)
        idle()
        interstitial.showInterstitialAd(params, activity, interstitialListener)
        closeFullScreen()

        val rewarded = adapter as com.applovin.mediation.adapter.MaxRewardedAdapter
        val rewardedListener = printing(MaxRewardedAdapterListener::class.java, "rewarded")
        rewarded.loadRewardedAd(params, activity, rewardedListener)
        idle()
        rewarded.showRewardedAd(params, activity, rewardedListener)
        closeFullScreen()

        nativeSlot.removeAllViews()
        (adapter as com.applovin.mediation.adapter.MaxNativeAdAdapter)
            .loadNativeAd(params, activity, printing(MaxNativeAdAdapterListener::class.java, "native"))
        // AppNext reports its native ad once Glide, on threads of its own, settles the icon.
        val until = System.currentTimeMillis() + 3_000
        do idle() while (nativeSlot.childCount == 0 && System.currentTimeMillis() < until)
        adapter.onDestroy()
        idle()
    }

    /** A listener that prints each call; a loaded native ad is rendered as MAX renders it. */
    private fun <T> printing(type: Class<T>, label: String): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            println("$label.${method.name}(${args?.joinToString { describe(it) } ?: ""})")
            if (method.name == "onNativeAdLoaded") render(args!![0] as MaxNativeAd)
            null
        })

    private fun render(ad: MaxNativeAd) {
        val binder = MaxNativeAdViewBinder.Builder(R.layout.native_banner_applovin)
            .setTitleTextViewId(R.id.title_text_view).setBodyTextViewId(R.id.body_text_view)
            .setCallToActionButtonId(R.id.cta_button).setIconImageViewId(R.id.icon_image_view)
            .setMediaContentViewGroupId(R.id.media_view_container).build()
        val view = MaxNativeAdView(binder, activity)
        nativeSlot.removeAllViews()
        nativeSlot.addView(view)
        view.findViewById<TextView>(R.id.title_text_view).text = ad.title
        view.findViewById<TextView>(R.id.body_text_view).text = ad.body
        view.findViewById<TextView>(R.id.cta_button).text = ad.callToAction
        ad.prepareForInteraction(mutableListOf(), view)
        println("native rendered: title \"${view.findViewById<TextView>(R.id.title_text_view).text}\", " +
            "CTA \"${view.findViewById<TextView>(R.id.cta_button).text}\", icon ${if (ad.icon != null) "yes" else "none"}, " +
            "media ${if (ad.mediaView != null) "yes" else "none"}")
        view.findViewById<View>(R.id.cta_button).performClick()
    }

    private fun describe(value: Any?): String = when (value) {
        is com.applovin.mediation.MaxError -> "error ${value.code} \"${value.message}\""
        is com.applovin.mediation.MaxReward -> "reward ${value.amount} ${value.label}"
        is MaxNativeAd -> "native ad \"${value.title}\""
        is View -> value.javaClass.simpleName
        else -> value.toString()
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun closeFullScreen() {
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog == null || !dialog.isShowing) return
        val root = dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        println("  (full-screen ad shown: \"${(root.getChildAt(0) as TextView).text}\", pressing Close)")
        (root.getChildAt(1) as Button).performClick()
        idle()
    }
}
