/*
 * Bridges AppLovin MAX mediation calls to the AppNext SDK so that MAX can serve AppNext banners
 * and native ads for a placement ID. The AppNext SDK is initialized once per process, guarded by a
 * volatile flag and a lock shared in the companion object. After that, each load posts its work to
 * the UI thread and reports back through the MAX listener it was given. A banner load builds a
 * BannerView and forwards AppNext callbacks as MAX events. A native load fetches one AppNext app
 * record, downloads its icon with Glide, then builds a MaxNativeAd whose views send AppNext click
 * and impression events.
 */
package com.velmevan.ads.adapters.appnext

import android.app.Activity
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxNativeAdAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkUtils
import com.appnext.adunits.banner.BannerSize
import com.appnext.adunits.banner.BannerView
import com.appnext.adunits.nativeads.NativeAd
import com.appnext.core.AppnextError
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.nexdk.callbacks.NativeAdCallback
import com.appnext.nexdk.domain.model.AppnextNativeApp
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.velmevan.calculator.R
import com.safedk.android.internal.partials.AppLovinVideoBridge

/**
 * Holds at most one banner and one native ad reference at a time, and each new load replaces the
 * previous one.
 */
class AppNextMediationAdapter(sdk: AppLovinSdk) : MediationAdapterBase(sdk), MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter, MaxNativeAdAdapter {

    companion object {
        private const val TAG = "AppNextMedAdapter"

        @Volatile
        private var isSdkInitialized = false
        /**
         * Serializes the initialization block, so two initialize calls queued on the UI thread
         * cannot both run the AppNext setup.
         */
        private val initLock = Any()
    }

    /**
     * Set only when building and starting a banner load did not throw; replaced by each later
     * banner load and cleared in onDestroy.
     */
    private var bannerView: BannerView? = null
    /**
     * Assigned before loadAds is called, so it points to the latest native request even while that
     * request is still loading.
     */
    private var nativeAd: NativeAd? = null

    override fun getSdkVersion(): String {
        return "3.0.0.12" // Target AppNext SDK version
    }

    override fun getAdapterVersion(): String {
        return "3.0.0.12.0" // AppNext SDK version + 1 more segment for adapter version
    }

    /**
     * Calls onCompletionListener once per call: at once if the flag is already set, otherwise
     * later on the UI thread after the locked check. A failure leaves the flag false, so the next
     * initialize call tries again.
     */
    override fun initialize(parameters: MaxAdapterInitializationParameters, activity: Activity, onCompletionListener: MaxAdapter.OnCompletionListener) {
        if (isSdkInitialized) {
            onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
            return
        }

        AppLovinSdkUtils.runOnUiThread {
            // Checks the flag again under the lock, because a second call can pass the unlocked
            // check before the first call has set it.
            synchronized(initLock) {
                if (!isSdkInitialized) {
                    try {
                        Log.d(TAG, "Initializing AppNext SDK.")

                        // Passes the application context, which outlives the activity given to
                        // initialize.
                        AppnextSDK.getInstance().initialize(activity.applicationContext)

                        // Pass the user's consent flag to the SDK when MAX provides one
                        val hasUserConsent = parameters.hasUserConsent()
                        // A null value means MAX supplied no consent flag, and the adapter then
                        // does not call setConsent at all.
                        if (hasUserConsent != null) {
                            AppnextSDK.getInstance().setConsent(hasUserConsent)
                        }

                        // Set only after initialize and setConsent both return without throwing,
                        // so a throw in either leaves initialization open to a retry.
                        isSdkInitialized = true
                        Log.i(TAG, "AppNext SDK initialized successfully.")
                        onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
                    } catch (e: Throwable) {
                        val message = "AppNext SDK init failed: ${e.message}"
                        Log.e(TAG, message, e)
                        onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, message)
                    }
                } else {
                    // Reached when another queued call finished initialization between the
                    // unlocked check and this lock.
                    onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
                }
            }
        }
    }

    /**
     * Only drops this adapter's references on the UI thread; it calls no method on the banner or
     * native ad objects.
     */
    override fun onDestroy() {
        AppLovinSdkUtils.runOnUiThread {
            bannerView = null
            nativeAd = null
        }
    }

    /**
     * A null or blank placement ID fails at once with INVALID_CONFIGURATION. Otherwise every
     * outcome arrives later, on the UI thread, through the listener.
     */
    override fun loadAdViewAd(parameters: MaxAdapterResponseParameters, adFormat: MaxAdFormat, activity: Activity, listener: MaxAdViewAdapterListener) {
        val thirdPartyAdPlacementId = parameters.thirdPartyAdPlacementId
        if (!thirdPartyAdPlacementId.isNullOrBlank()) {
            Log.d(TAG, "Loading AppNext Banner with Unit ID: $thirdPartyAdPlacementId")
            AppLovinSdkUtils.runOnUiThread {
                try {
                    // Maps the MAX format to an AppNext size: BANNER gives SMALL_BANNER, LEADER
                    // gives LARGE_BANNER, MREC gives MEDIUM_RECTANGLE, and any other format falls
                    // back to SMALL_BANNER.
                    val adSize = when (adFormat) {
                        MaxAdFormat.BANNER -> BannerSize.SMALL_BANNER
                        MaxAdFormat.LEADER -> BannerSize.LARGE_BANNER
                        MaxAdFormat.MREC -> BannerSize.MEDIUM_RECTANGLE
                        else -> BannerSize.SMALL_BANNER
                    }

                    val view = BannerView(activity).apply {
                        placementId = thirdPartyAdPlacementId
                        size = adSize
                        setSmartBanner(true)
                    }

                    view.load(activity, object : AdCallbacks {
                        override fun onAdClicked(packageName: String) {
                            Log.d(TAG, "AppNext Banner clicked.")
                            listener.onAdViewAdClicked()
                        }

                        override fun onAdImpressionReceived(packageName: String) {
                            Log.i(TAG, "AppNext Banner impression received.")
                            // The MAX displayed event is driven by AppNext's impression callback,
                            // not by the load finishing.
                            listener.onAdViewAdDisplayed()
                        }

                        override fun onAdsLoadedError(error: AppnextError) {
                            Log.e(TAG, "AppNext Banner ads load error: ${error.errorMessage}")
                            // Load errors pass through alMaxError, so the MAX error code depends
                            // on words in the AppNext message.
                            listener.onAdViewAdLoadFailed(alMaxError(error))
                        }

                        override fun onAdsLoadedSuccessfully() {
                            Log.i(TAG, "AppNext Banner ads loaded successfully.")
                            // MAX receives the view only here, once ads have loaded;
                            // onViewLoadedSuccessfully below only logs.
                            listener.onAdViewAdLoaded(view)
                        }

                        override fun onViewError(error: AppnextError) {
                            Log.e(TAG, "AppNext Banner view error: ${error.errorMessage}")
                            // An AppNext view error is reported to MAX as a load failure, using
                            // the same message-based code mapping.
                            listener.onAdViewAdLoadFailed(alMaxError(error))
                        }

                        override fun onViewLoadedSuccessfully() {
                            Log.i(TAG, "AppNext Banner view loaded successfully.")
                        }
                    })

                    // Runs right after load is started, before any of its callbacks, and is
                    // skipped if building the view or starting the load throws.
                    bannerView = view
                } catch (e: Throwable) {
                    Log.e(TAG, "Failed to load AppNext Banner", e)
                    // Any exception from building or starting the banner becomes INTERNAL_ERROR
                    // instead of escaping on the UI thread.
                    listener.onAdViewAdLoadFailed(MaxAdapterError.INTERNAL_ERROR)
                }
            }
        } else {
            listener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
        }
    }

    override fun loadInterstitialAd(parameters: MaxAdapterResponseParameters, activity: Activity, listener: MaxInterstitialAdapterListener) {
        Log.w(TAG, "Interstitial ads are not supported in AppNext SDK 3.0.0.12 yet.")
        // Fails every interstitial request at once, without calling AppNext.
        listener.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
    }

    override fun showInterstitialAd(parameters: MaxAdapterResponseParameters, activity: Activity, listener: MaxInterstitialAdapterListener) {
        // Show fails the same way, since no interstitial can have loaded.
        listener.onInterstitialAdDisplayFailed(MaxAdapterError.INVALID_CONFIGURATION)
    }

    override fun loadRewardedAd(parameters: MaxAdapterResponseParameters, activity: Activity, listener: MaxRewardedAdapterListener) {
        Log.w(TAG, "Rewarded ads are not supported in AppNext SDK 3.0.0.12 yet.")
        // Fails every rewarded request at once, without calling AppNext.
        listener.onRewardedAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
    }

    override fun showRewardedAd(parameters: MaxAdapterResponseParameters, activity: Activity, listener: MaxRewardedAdapterListener) {
        // Show fails the same way, since no rewarded ad can have loaded.
        listener.onRewardedAdDisplayFailed(MaxAdapterError.INVALID_CONFIGURATION)
    }

    /**
     * Uses the same placement check as banners; a valid ID leads to a single-result AppNext
     * request whose first entry becomes the MAX native ad.
     */
    override fun loadNativeAd(parameters: MaxAdapterResponseParameters, activity: Activity, listener: MaxNativeAdAdapterListener) {
        val thirdPartyAdPlacementId = parameters.thirdPartyAdPlacementId
        if (!thirdPartyAdPlacementId.isNullOrBlank()) {
            AppLovinSdkUtils.runOnUiThread {
                val ad = NativeAd()
                nativeAd = ad
                ad.placementId = thirdPartyAdPlacementId
                // Asks for one app, which matches the use of index zero below.
                ad.setMaxResults(1)
                ad.loadAds(activity, object : NativeAdCallback {
                    override fun onNativeAdsReceivedError(appnextError: AppnextError) {
                        listener.onNativeAdLoadFailed(alMaxError(appnextError))
                    }

                    override fun onNativeAdsReceivedSuccessful(nativeAdsApps: MutableList<AppnextNativeApp>) {
                        if (nativeAdsApps.isEmpty()) {
                            // An empty list counts as no fill, even though AppNext reported
                            // success.
                            listener.onNativeAdLoadFailed(MaxAdapterError.NO_FILL)
                            return
                        }

                        val adData = nativeAdsApps[0]

                        // Download the icon before building the native ad
                        Glide.with(activity.applicationContext)
                            .asDrawable()
                            .load(adData.urlImg)
                            .into(object : CustomTarget<Drawable>() {
                                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                    // The icon is ready, so the ad is built with it.
                                    createNativeAd(activity, adData, resource, listener, thirdPartyAdPlacementId)
                                }

                                override fun onLoadCleared(placeholder: Drawable?) {
                                    // Not required
                                }

                                // A failed icon download still builds the ad, so a broken icon URL
                                // does not fail the whole native load.
                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    // If icon fails, we still create the ad but with null icon
                                    createNativeAd(activity, adData, null, listener, thirdPartyAdPlacementId)
                                }
                            })
                    }
                })
            }
        } else {
            listener.onNativeAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
        }
    }

    /**
     * Chooses a media view from the record's URLs, wraps the record in a MaxNativeAd and reports
     * it as loaded. A non-empty urlVideo gives a still image with a video stacked above it. With
     * no video, a non-empty urlImgWide gives a plain image, and with neither the media view is
     * null.
     */
    private fun createNativeAd(
        activity: Activity,
        adData: AppnextNativeApp,
        iconDrawable: Drawable?,
        listener: MaxNativeAdAdapterListener,
        placementId: String
    ) {
        val mediaView = if (adData.urlVideo.isNotEmpty()) {
            val container = FrameLayout(activity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }

            val imageView = ImageView(activity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
                val wideUrl = adData.urlImgWide
                // Falls back to the icon URL when there is no wide image, so the still frame under
                // the video has a source either way.
                val imgUrl = if (wideUrl.isEmpty()) adData.urlImg else wideUrl
                Glide.with(activity.applicationContext).load(imgUrl).into(this)
            }
            container.addView(imageView)

            // Added to the FrameLayout after the image, so it is drawn on top of the still frame.
            val videoView = VideoView(activity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
                )
                AppLovinVideoBridge.VideoViewSetVideoPath(this, adData.urlVideo)
                // Starts fully transparent, so the still image shows until playback is prepared;
                // the prepared listener then fades the video in over 300 ms.
                alpha = 0f

                setOnPreparedListener { mp ->
                    mp.isLooping = true
                    // Playback loops with both channels at zero volume.
                    mp.setVolume(0f, 0f)
                    AppLovinVideoBridge.VideoViewPlay(this)
                    this.animate().alpha(1f).setDuration(300).start()
                }

                // On playback error, hide the video and fall back to the still image underneath
                setOnErrorListener { _: MediaPlayer, _: Int, _: Int ->
                    visibility = View.GONE
                    (parent as? ViewGroup)?.getChildAt(0)?.let { child ->
                        if (child is ImageView) {
                            // Child 0 is the ImageView added first; it was never hidden, so the
                            // visible effect is that the video disappears and the still frame
                            // shows.
                            child.visibility = View.VISIBLE
                        }
                    }
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog of its own.
                    true
                }
            }
            container.addView(videoView)

            container
        } else if (adData.urlImgWide.isNotEmpty()) {
            ImageView(activity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
                Glide.with(activity.applicationContext).load(adData.urlImgWide).into(this)
            }
        } else {
            null
        }

        // A null drawable gives a null image, so an ad whose icon failed has no icon.
        val icon = iconDrawable?.let { MaxNativeAd.MaxNativeAdImage(it) }

        val mediatedNativeAd = object : MaxNativeAd(
            MaxNativeAd.Builder()
                .setAdFormat(MaxAdFormat.NATIVE)
                .setTitle(adData.title)
                .setBody(adData.desc)
                .setCallToAction(adData.buttonText)
                .setAdvertiser(adData.advertiser_name)
                .setStarRating(adData.storeRating.toDoubleOrNull() ?: 0.0)
                .setIcon(icon)
                .setMediaView(mediaView)
        ) {
            // Finds five views by ID inside the container MAX renders into, adds each to
            // clickableViews, and gives each a handler that sends an AppNext click-and-open and
            // then tells MAX. Every call to this method also sends an impression and reports the
            // ad as displayed, then returns true.
            override fun prepareForInteraction(clickableViews: MutableList<View>, nativeAdContainer: ViewGroup): Boolean {
                val views = listOf(
                    nativeAdContainer.findViewById<View>(R.id.title_text_view),
                    nativeAdContainer.findViewById<View>(R.id.body_text_view),
                    nativeAdContainer.findViewById<View>(R.id.cta_button),
                    nativeAdContainer.findViewById<View>(R.id.icon_image_view),
                    nativeAdContainer.findViewById<View>(R.id.media_view_container)
                )
                views.forEach {
                    clickableViews.add(it)
                    it.setOnClickListener {
                        NativeAd.sendClickAndOpen(adData.bannerId, placementId)
                        listener.onNativeAdClicked()
                    }
                }

                // The impression is sent when views are prepared for interaction, not when AppNext
                // reports one, unlike the banner path.
                NativeAd.sendImpression(adData.bannerId, placementId)
                listener.onNativeAdDisplayed(null)
                return true
            }
        }

        listener.onNativeAdLoaded(mediatedNativeAd, null)
    }

    /**
     * Only the message text chooses the code, and the checks run in order. A message containing
     * both "No Ads" and "Timeout" gives 204. A null error, a null message or a message that
     * matches nothing gives -5200.
     */
    private fun alMaxError(appnextError: AppnextError?): MaxAdapterError {
        val message = appnextError?.errorMessage ?: "Unknown AppNext Error"
        val code = when {
            message.contains("No Ads", ignoreCase = true) -> 204
            message.contains("Connection", ignoreCase = true) -> -5207
            message.contains("Timeout", ignoreCase = true) -> -5206
            message.contains("Not Ready", ignoreCase = true) -> -5205
            else -> -5200
        }
        return MaxAdapterError(code, message)
    }
}
