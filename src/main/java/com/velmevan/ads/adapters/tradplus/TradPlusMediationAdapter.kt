/*
 * Connects AppLovin MAX mediation to the TradPlus SDK for banner, interstitial, rewarded and
 * native ads. MAX calls the public methods. Each load method checks the placement id, moves to the
 * UI thread and passes the work to a companion helper. That helper builds the TradPlus object,
 * forwards its listener events to the MAX listener, starts the load and stores the object in an
 * instance field. The show methods read those fields later, so a load on the same instance must
 * come first; onDestroy destroys and clears all of them. Whether the SDK has been initialized is
 * tracked in a companion flag that every adapter instance shares.
 */
package com.velmevan.ads.adapters.tradplus

import android.app.Activity
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapter.InitializationStatus
import com.applovin.mediation.adapter.MaxAdapter.OnCompletionListener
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
import com.velmevan.calculator.R
import com.tradplus.ads.base.adapter.nativead.TPNativeAdView
import com.tradplus.ads.base.bean.TPAdError
import com.tradplus.ads.base.bean.TPAdInfo
import com.tradplus.ads.base.bean.TPBaseAd
import com.tradplus.ads.base.common.TPImageLoader
import com.tradplus.ads.open.TradPlusSdk
import com.tradplus.ads.open.banner.BannerAdListener
import com.tradplus.ads.open.banner.TPBanner
import com.tradplus.ads.open.interstitial.InterstitialAdListener
import com.tradplus.ads.open.interstitial.TPInterstitial
import com.tradplus.ads.open.nativead.NativeAdListener
import com.tradplus.ads.open.nativead.TPNative
import com.tradplus.ads.open.nativead.TPNativeAdRender
import com.tradplus.ads.open.reward.RewardAdListener
import com.tradplus.ads.open.reward.TPReward

/**
 * Each instance holds at most one TradPlus object per format in the fields below, and a later load
 * of the same format overwrites the field. The instance methods do only argument checks; all SDK
 * work runs in the companion helpers on the UI thread.
 */
class TradPlusMediationAdapter(sdk: AppLovinSdk) : MediationAdapterBase(sdk), MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter, MaxNativeAdAdapter {

    /**
     * Set after banner.loadAd returns. The next banner load destroys it first, and runDestroy
     * destroys it as well.
     */
    private var tpBanner: TPBanner? = null
    /**
     * Read by runShowInterstitialAd, whose isReady check decides between showing the ad and
     * reporting AD_NOT_READY.
     */
    private var tpInterstitial: TPInterstitial? = null
    /**
     * Read by runShowRewardedAd in the same way that tpInterstitial is read for interstitials.
     */
    private var tpReward: TPReward? = null
    /**
     * Kept here only so runDestroy can destroy it; each TradPlusMaxNativeAd holds its own
     * reference to the same loader for rendering.
     */
    private var tpNativeLoader: TPNative? = null

    override fun getAdapterVersion(): String = "${TradPlusSdk.getSdkVersion()}.0"
    override fun getSdkVersion(): String = TradPlusSdk.getSdkVersion()

    override fun initialize(parameters: MaxAdapterInitializationParameters, activity: Activity, onCompletionListener: OnCompletionListener) {
        // The flag lives in the companion, so a success recorded by any earlier instance skips
        // initialization here.
        if (isSdkInitialized) {
            onCompletionListener.onCompletion(InitializationStatus.INITIALIZED_SUCCESS, null)
            return
        }

        // A null default lets a missing key fall into the same blank check as an empty value.
        val appId = parameters.serverParameters.getString("app_id", null)

        // isNullOrBlank rejects null, "" and whitespace-only ids. Failure is reported at once on
        // the calling thread, before any UI-thread work.
        if (appId.isNullOrBlank()) {
            Log.e(TAG, "TradPlus App ID is missing from server parameters.")
            onCompletionListener.onCompletion(InitializationStatus.INITIALIZED_FAILURE, "Missing App ID")
            return
        }

        // Completion is not reported here; runInitialize or the TradPlus init callback reports it
        // later on the UI thread.
        AppLovinSdkUtils.runOnUiThread { runInitialize(onCompletionListener, appId, activity) }
    }

    /**
     * adFormat is ignored, so every ad view format is served by the same TPBanner path. A missing
     * placement fails synchronously with INVALID_CONFIGURATION.
     */
    override fun loadAdViewAd(parameters: MaxAdapterResponseParameters, adFormat: MaxAdFormat, activity: Activity, listener: MaxAdViewAdapterListener) {
        val placementId = parameters.thirdPartyAdPlacementId
        if (placementId.isNullOrBlank()) {
            listener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }
        AppLovinSdkUtils.runOnUiThread { runLoadAdViewAd(this, activity, listener, placementId) }
    }

    override fun loadInterstitialAd(parameters: MaxAdapterResponseParameters, activity: Activity, listener: MaxInterstitialAdapterListener) {
        val placementId = parameters.thirdPartyAdPlacementId
        if (placementId.isNullOrBlank()) {
            listener.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }
        AppLovinSdkUtils.runOnUiThread { runLoadInterstitialAd(this, activity, placementId, listener) }
    }

    /**
     * runLoadNativeAd takes its arguments in a different order from the other load helpers.
     */
    override fun loadNativeAd(parameters: MaxAdapterResponseParameters, activity: Activity, listener: MaxNativeAdAdapterListener) {
        val placementId = parameters.thirdPartyAdPlacementId
        if (placementId.isNullOrBlank()) {
            listener.onNativeAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }
        AppLovinSdkUtils.runOnUiThread { runLoadNativeAd(activity, placementId, this, listener) }
    }

    override fun loadRewardedAd(parameters: MaxAdapterResponseParameters, activity: Activity, listener: MaxRewardedAdapterListener) {
        val placementId = parameters.thirdPartyAdPlacementId
        if (placementId.isNullOrBlank()) {
            listener.onRewardedAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }
        AppLovinSdkUtils.runOnUiThread { runLoadRewardedAd(this, activity, placementId, listener) }
    }

    /**
     * Teardown is posted, so the fields are still set until the UI thread runs runDestroy.
     */
    override fun onDestroy() {
        AppLovinSdkUtils.runOnUiThread { runDestroy(this) }
    }

    /**
     * parameters is unused; the ad shown is whatever interstitial the last load on this instance
     * stored.
     */
    override fun showInterstitialAd(parameters: MaxAdapterResponseParameters, activity: Activity, listener: MaxInterstitialAdapterListener) {
        AppLovinSdkUtils.runOnUiThread { runShowInterstitialAd(this, activity, listener) }
    }

    override fun showRewardedAd(parameters: MaxAdapterResponseParameters, activity: Activity, listener: MaxRewardedAdapterListener) {
        AppLovinSdkUtils.runOnUiThread { runShowRewardedAd(this, activity, listener) }
    }


    /**
     * Chooses the MAX code from the error message text, not from the TradPlus code. The first
     * matching branch wins, so "No ad, timeout" gives 204. For example, errorMsg "Network timeout"
     * with code 7 matches "network" and gives -5207 with the message "Network timeout (TradPlus
     * Code: 7)". A null error gives -5200 with the message "Unknown TradPlus Error (TradPlus Code:
     * -1)".
     */
    private fun alMaxError(tpAdError: TPAdError?): MaxAdapterError {
        val code = tpAdError?.errorCode ?: -1
        val message = tpAdError?.errorMsg ?: "Unknown TradPlus Error"

        // Map the TradPlus error text to a MAX error code
        val maxCode = when {
            message.contains("no ad", ignoreCase = true) -> 204
            message.contains("network", ignoreCase = true) ||
                    message.contains("connection", ignoreCase = true) -> -5207
            message.contains("timeout", ignoreCase = true) -> -5206
            else -> -5200
        }
        return MaxAdapterError(maxCode, "$message (TradPlus Code: $code)")
    }

    /**
     * Text assets reach MAX at construction through createBuilder. The views themselves are filled
     * only when MAX calls prepareForInteraction and TradPlus renders into the container passed
     * there.
     */
    class TradPlusMaxNativeAd(adObject: TPBaseAd, private val nativeLoader: TPNative) : MaxNativeAd(createBuilder(adObject)) {

        override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
            nativeLoader.showAd(container, object : TPNativeAdRender() {
                // Returning the MAX container means TradPlus renders into the publisher's layout
                // instead of a layout of its own.
                override fun createAdLayoutView(): ViewGroup = container

                override fun renderAdView(tpNativeAdView: TPNativeAdView): ViewGroup {
                    // Each lookup below uses a safe call or a null check, so a layout without a
                    // given id simply skips that asset.
                    val rootView = createAdLayoutView()

                    // Render Media
                    val mediaViewContainer = rootView.findViewById<ViewGroup>(R.id.media_view_container)
                    if (mediaViewContainer != null) {
                        // Clearing the slot first stops a repeated render from stacking a second
                        // media view.
                        mediaViewContainer.removeAllViews()
                        val internalMediaView = tpNativeAdView.mediaView

                        if (internalMediaView != null) {
                            // The media view is detached first, because Android throws
                            // IllegalStateException when adding a view that already has a parent.
                            val oldParent = internalMediaView.parent as? ViewGroup
                            oldParent?.removeView(internalMediaView)

                            val lp = FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            mediaViewContainer.addView(internalMediaView, lp)

                            // The media view is added to the render's click views so taps on it
                            // count as clicks.
                            clickViews.add(internalMediaView)

                        } else {
                            // No media view from the network: fall back to the main image
                            val imageView = ImageView(rootView.context).apply {
                                layoutParams = FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                                )
                                scaleType = ImageView.ScaleType.CENTER_CROP
                            }

                            mediaViewContainer.addView(imageView)

                            // A ready drawable takes priority over the URL. If neither is present,
                            // the ImageView stays empty but is still registered below.
                            if (tpNativeAdView.mainImage != null) {
                                imageView.setImageDrawable(tpNativeAdView.mainImage)
                            } else if (tpNativeAdView.mainImageUrl?.isNotEmpty() == true) {
                                TPImageLoader.getInstance().loadImage(imageView, tpNativeAdView.mainImageUrl)
                            }

                            setImageView(imageView, true)
                        }
                    }

                    // Render Icon
                    rootView.findViewById<ImageView>(R.id.icon_image_view)?.let { iconView ->
                        var registeredIconView = iconView
                        if (tpNativeAdView.iconView != null) {
                            val tpIconView = tpNativeAdView.iconView

                            val originalLayoutParams = iconView.layoutParams

                            val oldParent = iconView.parent as? ViewGroup

                            // The swap needs the placeholder's parent. Without a parent nothing is
                            // swapped, and the placeholder is still what gets registered.
                            if (oldParent != null) {
                                val originalIndex = oldParent.indexOfChild(iconView)

                                oldParent.removeView(iconView)

                                val adNetworkParent = tpIconView.parent as? ViewGroup
                                adNetworkParent?.removeView(tpIconView)

                                // Reusing the placeholder's index and layout params keeps the
                                // TradPlus icon in the same place in the layout.
                                oldParent.addView(tpIconView, originalIndex, originalLayoutParams)

                            // The TradPlus view is registered only when it is an ImageView;
                            // otherwise registeredIconView stays the original placeholder.
                            if (tpIconView is ImageView) registeredIconView = tpIconView

                            }
                        } else if (tpNativeAdView.iconImage != null) {
                            iconView.setImageDrawable(tpNativeAdView.iconImage)
                        } else if (!tpNativeAdView.iconImageUrl.isNullOrEmpty()) {
                            TPImageLoader.getInstance().loadImage(iconView, tpNativeAdView.iconImageUrl)
                        }
                        setIconView(registeredIconView, true)
                    }

                    // Render Text Fields
                    rootView.findViewById<TextView>(R.id.title_text_view)?.let { titleView ->
                        if (!tpNativeAdView.title.isNullOrEmpty()) {
                            // When TradPlus sends no title, the layout's own text stays; the view
                            // is registered either way. The body and call-to-action blocks below
                            // follow the same rule.
                            titleView.text = tpNativeAdView.title
                        }
                        setTitleView(titleView, true)
                    }

                    // Render Body
                    rootView.findViewById<TextView>(R.id.body_text_view)?.let { bodyView ->
                        if (!tpNativeAdView.subTitle.isNullOrEmpty()) {
                            bodyView.text = tpNativeAdView.subTitle
                        }
                        setSubTitleView(bodyView, true)
                    }

                    // Render Call To Action
                    rootView.findViewById<Button>(R.id.cta_button)?.let { ctaView ->
                        if (!tpNativeAdView.callToAction.isNullOrEmpty()) {
                            ctaView.text = tpNativeAdView.callToAction
                        }
                        setCallToActionView(ctaView, true)
                    }




                    // AdChoices are placed only when both the slot and the TradPlus view exist,
                    // and are registered as the container only when the slot is a FrameLayout.
                    val adOptionsLayout = rootView.findViewById<ViewGroup>(R.id.ad_options_view)
                    // The safe cast gives null when adChoiceView is not a View, which skips the
                    // block below.
                    val choiceView = tpNativeAdView.adChoiceView as? View

                    if (adOptionsLayout != null && choiceView != null) {

                        // The slot is cleared and the choice view is detached from any parent
                        // before it is added, for the same reasons as the media view.
                        adOptionsLayout.removeAllViews()
                        (choiceView.parent as? ViewGroup)?.removeView(choiceView)
                        adOptionsLayout.addView(choiceView)

                        (adOptionsLayout as? FrameLayout)?.let {
                            setAdChoicesContainer(it, true)
                        }
                    }

                    return rootView
                }
            }, "")
            // Always returns true, whether or not TradPlus has called renderAdView yet.
            return true
        }


        companion object {
            /**
             * Takes a snapshot of the text assets from tpNativeView; a null tpNativeView gives
             * null for all of them. The media view and options view are null because renderAdView
             * places those views itself.
             */
            private fun createBuilder(adObject: TPBaseAd): Builder {
                return Builder()
                    .setAdFormat(MaxAdFormat.NATIVE)
                    .setTitle(adObject.tpNativeView?.title)
                    .setBody(adObject.tpNativeView?.subTitle)
                    .setCallToAction(adObject.tpNativeView?.callToAction)
                    .setStarRating(adObject.tpNativeView?.starRating)
                    .setIcon(adObject.tpNativeView?.iconImageUrl?.let {
                        // The icon reaches MAX only as a URI parsed from iconImageUrl; a null URL
                        // gives no icon.
                        MaxNativeAdImage(Uri.parse(it))
                    })
                    .setMediaView(null)
                    .setOptionsView(null)
            }
        }
    }
    companion object {
        private const val TAG = "TradPlusMedAdapter"
        /**
         * Marked volatile so the fast-path read in initialize, on the caller's thread, sees the
         * write made on the UI thread. Only the init listener sets it.
         */
        @Volatile private var isSdkInitialized = false
        /**
         * Guards the check and start in runInitialize.
         */
        private val initLock = Any()

        /**
         * The flag is set only when the TradPlus callback arrives. The lock therefore holds back
         * only calls made after that callback, and calls made before it still reach initSdk.
         */
        private fun runInitialize(listener: OnCompletionListener, appId: String, activity: Activity) {
            synchronized(initLock) {
                if (!isSdkInitialized) {
                    try {
                        Log.d(TAG, "Initializing TradPlus SDK with App ID: $appId")
                        // The listener is registered before initSdk so that a completion reported
                        // during initSdk still reaches it.
                        TradPlusSdk.setTradPlusInitListener {
                            // The flag and the success report are posted to the UI thread,
                            // whatever thread TradPlus calls back on.
                            AppLovinSdkUtils.runOnUiThread {
                                isSdkInitialized = true
                                Log.i(TAG, "TradPlus SDK initialized successfully.")
                                listener.onCompletion(InitializationStatus.INITIALIZED_SUCCESS, null)
                            }
                        }
                        TradPlusSdk.initSdk(activity.applicationContext, appId)
                    } catch (e: Throwable) {
                        val error = "TradPlus SDK init failed: ${e.message}"
                        Log.e(TAG, error, e)
                        listener.onCompletion(InitializationStatus.INITIALIZED_FAILURE, error)
                    }
                } else {
                    listener.onCompletion(InitializationStatus.INITIALIZED_SUCCESS, null)
                }
            }
        }

        /**
         * Destroys the previous banner before building a new one. The TPBanner itself is the view
         * handed to MAX on load, and its callbacks call the MAX listener directly without
         * reposting.
         */
        private fun runLoadAdViewAd(adapter: TradPlusMediationAdapter, activity: Activity, listener: MaxAdViewAdapterListener, placementId: String) {
            try {
                adapter.tpBanner?.onDestroy()

                val banner = TPBanner(activity)
                banner.setAdListener(object : BannerAdListener() {
                    override fun onAdClicked(adInfo: TPAdInfo?) = listener.onAdViewAdClicked()
                    // TradPlus close maps to MAX hidden, and impression maps to MAX displayed.
                    override fun onAdClosed(adInfo: TPAdInfo?) = listener.onAdViewAdHidden()
                    override fun onAdImpression(adInfo: TPAdInfo?) = listener.onAdViewAdDisplayed()
                    override fun onAdLoaded(adInfo: TPAdInfo?) {
                        Log.i(TAG, "TradPlus Banner Loaded.")
                        listener.onAdViewAdLoaded(banner)
                    }
                    override fun onAdLoadFailed(error: TPAdError?) {
                        Log.e(TAG, "TradPlus Banner Load Failed: ${error?.errorMsg}")
                        listener.onAdViewAdLoadFailed(adapter.alMaxError(error))
                    }
                })
                banner.loadAd(placementId)
                adapter.tpBanner = banner
            } catch (e: Throwable) {
                Log.e(TAG, "Failed to load TradPlus Banner", e)
                listener.onAdViewAdLoadFailed(MaxAdapterError.INTERNAL_ERROR)
            }
        }

        /**
         * Unlike the banner helper, this one has no try/catch, and it reposts every callback to
         * the UI thread. onAdFailed is reported to MAX as a load failure.
         */
        private fun runLoadInterstitialAd(adapter: TradPlusMediationAdapter, activity: Activity, placementId: String, listener: MaxInterstitialAdapterListener) {
            val interstitial = TPInterstitial(activity, placementId)
            interstitial.setAdListener(object : InterstitialAdListener {
                override fun onAdLoaded(adInfo: TPAdInfo?) = AppLovinSdkUtils.runOnUiThread { listener.onInterstitialAdLoaded() }
                override fun onAdClicked(adInfo: TPAdInfo?) = AppLovinSdkUtils.runOnUiThread { listener.onInterstitialAdClicked() }
                override fun onAdImpression(adInfo: TPAdInfo?) = AppLovinSdkUtils.runOnUiThread { listener.onInterstitialAdDisplayed() }
                override fun onAdClosed(adInfo: TPAdInfo?) = AppLovinSdkUtils.runOnUiThread { listener.onInterstitialAdHidden() }
                override fun onAdFailed(error: TPAdError?) = AppLovinSdkUtils.runOnUiThread { listener.onInterstitialAdLoadFailed(adapter.alMaxError(error)) }

                // Video start and end have no MAX counterpart and are dropped; a playback error
                // is a display failure.
                override fun onAdVideoStart(adInfo: TPAdInfo?) {}
                override fun onAdVideoEnd(adInfo: TPAdInfo?) {}
                // A video playback error is reported as a display failure, not a load failure.
                override fun onAdVideoError(adInfo: TPAdInfo?, error: TPAdError?) = AppLovinSdkUtils.runOnUiThread { listener.onInterstitialAdDisplayFailed(adapter.alMaxError(error)) }
            })
            interstitial.loadAd()
            adapter.tpInterstitial = interstitial
        }

        /**
         * Follows the interstitial helper, with a reward event added and mapped to MAX.
         */
        private fun runLoadRewardedAd(adapter: TradPlusMediationAdapter, activity: Activity, placementId: String, listener: MaxRewardedAdapterListener) {
            val reward = TPReward(activity, placementId)
            reward.setAdListener(object : RewardAdListener {
                override fun onAdLoaded(adInfo: TPAdInfo?) = AppLovinSdkUtils.runOnUiThread { listener.onRewardedAdLoaded() }
                override fun onAdClicked(adInfo: TPAdInfo?) = AppLovinSdkUtils.runOnUiThread { listener.onRewardedAdClicked() }
                override fun onAdImpression(adInfo: TPAdInfo?) = AppLovinSdkUtils.runOnUiThread { listener.onRewardedAdDisplayed() }
                override fun onAdClosed(adInfo: TPAdInfo?) = AppLovinSdkUtils.runOnUiThread { listener.onRewardedAdHidden() }
                // Grants adapter.reward, which MediationAdapterBase supplies, since TradPlus
                // adInfo is not read here.
                override fun onAdReward(adInfo: TPAdInfo?) = AppLovinSdkUtils.runOnUiThread { listener.onUserRewarded(adapter.reward) }
                override fun onAdFailed(error: TPAdError?) = AppLovinSdkUtils.runOnUiThread { listener.onRewardedAdLoadFailed(adapter.alMaxError(error)) }

                override fun onAdVideoStart(adInfo: TPAdInfo?) {}
                override fun onAdVideoEnd(adInfo: TPAdInfo?) {}
                override fun onAdVideoError(adInfo: TPAdInfo?, error: TPAdError?) = AppLovinSdkUtils.runOnUiThread { listener.onRewardedAdDisplayFailed(adapter.alMaxError(error)) }
            })
            reward.loadAd()
            adapter.tpReward = reward
        }

        /**
         * Unlike the other helpers, this one stores the loader before setting the listener and
         * loading. Its callbacks call MAX directly without reposting.
         */
        private fun runLoadNativeAd(activity: Activity, placementId: String, adapter: TradPlusMediationAdapter, listener: MaxNativeAdAdapterListener) {
            val loader = TPNative(activity, placementId)
            adapter.tpNativeLoader = loader

            loader.setAdListener(object : NativeAdListener() {
                override fun onAdLoaded(tpAdInfo: TPAdInfo?, baseAd: TPBaseAd?) {
                    if (baseAd == null) {
                        // A load success without an ad object is reported to MAX as NO_FILL.
                        listener.onNativeAdLoadFailed(MaxAdapterError.NO_FILL)
                        return
                    }
                    Log.d(TAG, "TradPlus Native Ad Loaded")
                    // The loader is passed into the wrapper because prepareForInteraction calls
                    // showAd on it.
                    val maxNativeAd = TradPlusMaxNativeAd(baseAd, loader)
                    // null means no extra options view is supplied with the ad.
                    listener.onNativeAdLoaded(maxNativeAd, null)
                }

                override fun onAdLoadFailed(tpAdError: TPAdError?) {

                    Log.e(TAG, "TradPlus Native Ad Load Failed: ${tpAdError?.errorMsg}")
                    listener.onNativeAdLoadFailed(adapter.alMaxError(tpAdError))
                }

                override fun onAdClicked(tpAdInfo: TPAdInfo?) {
                    Log.d(TAG, "TradPlus Native Ad Clicked")
                    listener.onNativeAdClicked()
                }

                override fun onAdImpression(tpAdInfo: TPAdInfo?) {
                    Log.d(TAG, "TradPlus Native Ad Impression")
                    // Impressions are reported with null extra info.
                    listener.onNativeAdDisplayed(null)
                }

                // Close and show-failure events are only logged; MAX receives nothing for them.
                override fun onAdClosed(tpAdInfo: TPAdInfo?) {
                    Log.d(TAG, "TradPlus Native Ad Closed")
                }

                override fun onAdShowFailed(tpAdError: TPAdError?, tpAdInfo: TPAdInfo?) {
                    Log.e(TAG, "TradPlus Native Ad Show Failed")
                }
            })
            loader.loadAd()
        }

        /**
         * Each object is destroyed and then nulled, so a show after destroy finds no object and
         * reports AD_NOT_READY.
         */
        private fun runDestroy(adapter: TradPlusMediationAdapter) {
            adapter.tpBanner?.onDestroy()
            adapter.tpBanner = null
            adapter.tpInterstitial?.onDestroy()
            adapter.tpInterstitial = null
            adapter.tpReward?.onDestroy()
            adapter.tpReward = null
            adapter.tpNativeLoader?.onDestroy()
            adapter.tpNativeLoader = null
        }

        private fun runShowInterstitialAd(adapter: TradPlusMediationAdapter, activity: Activity, listener: MaxInterstitialAdapterListener) {
            // A null field makes the check false, so showing without a load reports AD_NOT_READY.
            // Nothing is reported on success here, because the impression callback reports
            // display.
            if(adapter.tpInterstitial?.isReady() == true) {
                adapter.tpInterstitial?.showAd(activity, null)
            } else {
                listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_NOT_READY)
            }
        }

        private fun runShowRewardedAd(adapter: TradPlusMediationAdapter, activity: Activity, listener: MaxRewardedAdapterListener) {
            // Same rule as the interstitial show: a missing or unready reward ad gives
            // AD_NOT_READY, and display is reported by the impression callback.
            if(adapter.tpReward?.isReady() == true) {
                adapter.tpReward?.showAd(activity, null)
            } else {
                listener.onRewardedAdDisplayFailed(MaxAdapterError.AD_NOT_READY)

            }
        }
    }
}
