/*
 * Loads AppLovin MAX banner ads into caller-supplied parent layouts and tracks them by each
 * parent's identity hash. Both public entry points build an anchored or inline adaptive
 * configuration and pass it to loadAdInternal. That method hides the parent for premium users,
 * queues the parent while the SDK is uninitialized, or creates a MaxAdView whose listener attaches
 * it once loaded. The maps below hold per-parent state shared by loading and teardown. After
 * initialization, processPendingRequests replays the queued parents through loadAndShowBannerAds.
 */
package com.velmevan.ads

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.velmevan.calculator.R
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

object BannerAds {
    private const val TAG = "BannerAds"
    /**
     * Live ad views, keyed by System.identityHashCode of their parent layout.
     */
    private val activeBanners = ConcurrentHashMap<Int, MaxAdView>()
    /**
     * Parents queued before SDK initialization; weak references so a queued layout can still be
     * garbage-collected.
     */
    private val pendingRequests = ConcurrentHashMap<Int, WeakReference<ViewGroup>>()
    private val attachStateListeners = ConcurrentHashMap<Int, View.OnAttachStateChangeListener>()
    /**
     * Lets destroyAdForParent reach a parent from its hash alone; weak so the parent is not kept
     * alive here.
     */
    private val parentLayouts = ConcurrentHashMap<Int, WeakReference<ViewGroup>>()

    @JvmStatic
    fun loadAndShowBannerAds(activity: Activity, parentLayout: ViewGroup) {
        // Anchored adaptive banners get a fixed adaptive height, set further down.
        val config = MaxAdViewConfiguration.builder()
            .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
            .build()
        loadAdInternal(activity, parentLayout, config, isInline = false)
    }

    @JvmStatic
    @JvmOverloads
    fun loadAndShowInlineBannerAds(
        activity: Activity,
        parentLayout: ViewGroup,
        maxHeightDp: Int = 100
    ) {
        val config = MaxAdViewConfiguration.builder()
            .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.INLINE)
            .setInlineMaximumHeight(maxHeightDp)
            .build()
        loadAdInternal(activity, parentLayout, config, isInline = true)
    }

    private fun loadAdInternal(
        activity: Activity,
        parentLayout: ViewGroup,
        config: MaxAdViewConfiguration,
        isInline: Boolean
    ) {
        // Identity hash keys every map, so two distinct parents never share an entry. The parent
        // is registered before the premium check.
        val parentHash = System.identityHashCode(parentLayout)
        parentLayouts[parentHash] = WeakReference(parentLayout)

        if (AdsManager.isUserPremium(activity)) {
            parentLayout.visibility = View.GONE
            return
        }

        if (AdsManager.isSdkInitialized()) {
            // Clears any queued entry for this parent so processPendingRequests does not load a
            // second banner into it.
            pendingRequests.remove(parentHash)
            // Drop any banner previously attached to this parent; the parent stays registered for
            // the new one.
            activity.runOnUiThread {
                destroyAdForParent(parentHash)
                parentLayouts[parentHash] = WeakReference(parentLayout)
            }

            try {
                val adUnitId = AdsManager.getBannerAdUnitId()
                if (adUnitId.isNullOrEmpty()) {
                    Log.e(TAG, "Applovin Ad Unit ID is missing.")
                    parentLayout.visibility = View.GONE
                    return
                }

                val adView = MaxAdView(adUnitId, config)
                // The tag exposes the current ad view on the parent; destroyAdForParent clears it.
                parentLayout.setTag(R.id.banner_ad_tag, adView)
                activeBanners[parentHash] = adView

                adView.setListener(object : MaxAdViewAdListener {
                    override fun onAdLoaded(ad: MaxAd) {
                        Log.i(TAG, "Banner loaded for ${activity.localClassName}")
                        activity.runOnUiThread {
                            if (!activity.isFinishing && !activity.isDestroyed) {
                                // Removes any earlier children, such as a previous banner, so the
                                // parent holds only this ad view.
                                if (parentLayout.childCount > 0) parentLayout.removeAllViews()
                                parentLayout.addView(adView)
                                parentLayout.visibility = View.VISIBLE
                            } else {
                                // The activity finished while the ad was loading, so the banner is
                                // torn down instead of attached.
                                destroyAdForParent(parentHash)
                            }
                        }
                    }

                    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                        Log.e(TAG, "Banner load failed: ${error.message}")
                        activity.runOnUiThread { parentLayout.visibility = View.GONE }
                        // Runs on the callback thread, not inside the posted block.
                        destroyAdForParent(parentHash)
                    }

                    override fun onAdDisplayed(ad: MaxAd) {}
                    override fun onAdHidden(ad: MaxAd) {}
                    override fun onAdClicked(ad: MaxAd) {}
                    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
                    override fun onAdExpanded(ad: MaxAd) {}
                    override fun onAdCollapsed(ad: MaxAd) {}
                })


                // Full width so the banner can expand, centred in the parent.
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }

                // Non-inline banners get the standard adaptive banner height.
                if (!isInline) {
                    // The adaptive height is in dp and is converted to pixels; for example, 50 dp
                    // at density 2.0 becomes 100 px.
                    val size = MaxAdFormat.BANNER.getAdaptiveSize(activity)
                    params.height = AppLovinSdkUtils.dpToPx(activity, size.height)
                }

                adView.layoutParams = params
                adView.setBackgroundColor(Color.TRANSPARENT)
                // Loading is asynchronous; the result arrives through the listener above.
                adView.loadAd()
            } catch (e: Exception) {
                Log.e(TAG, "Banner crash in ${activity.localClassName}", e)
                parentLayout.visibility = View.GONE
            }
        } else {
            Log.d(TAG, "SDK not initialized. Queueing for ${activity.localClassName}")
            pendingRequests[parentHash] = WeakReference(parentLayout)
            parentLayout.visibility = View.GONE
        }
    }

    /**
     * Teardown order: detach any attach-state listener, unparent and destroy the view, empty the
     * parent and clear its tag, then forget the parent. An unknown hash only removes map entries.
     * Exceptions during removal are logged, and the parentLayouts entry is still dropped.
     */
    fun destroyAdForParent(parentHash: Int) {
        attachStateListeners.remove(parentHash)?.let { listener ->
            parentLayouts[parentHash]?.get()?.removeOnAttachStateChangeListener(listener)
        }
        activeBanners.remove(parentHash)?.let { adView ->
            try {
                (adView.parent as? ViewGroup)?.removeView(adView)
                adView.destroy()
                val parent = parentLayouts[parentHash]?.get()
                if (parent != null && parent.childCount > 0) parent.removeAllViews()
                parent?.setTag(R.id.banner_ad_tag, null)
                Log.d(TAG, "Banner destroyed for hash=$parentHash")
            } catch (e: Exception) {
                Log.w(TAG, "Banner destroy warning: ${e.message}")
            }
        }
        parentLayouts.remove(parentHash)
    }

    @JvmStatic
    fun onActivityDestroyed(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) {
            Log.d(TAG, "Activity ${activity.localClassName} is destroying. Cleaning up its banners.")
            // Matches banners by their view context. Keys are copied into a list first because
            // destroyAdForParent mutates activeBanners.
            activeBanners.filterValues { it.context == activity }
                .keys.toList()
                .forEach { destroyAdForParent(it) }
        }
    }

    @JvmStatic
    fun processPendingRequests() {
        if (pendingRequests.isNotEmpty()) {
            Log.d(TAG, "Found ${pendingRequests.size} pending banner request(s).")
            // Every entry is removed after it is visited; parents that were collected or are not
            // attached to a window are dropped without loading.
            val iterator = pendingRequests.entries.iterator()
            while (iterator.hasNext()) {
                val (_, weakParent) = iterator.next()
                val parent = weakParent.get()
                if (parent?.isAttachedToWindow == true) {
                    // Falls back to AdsManager.currentActivity when the parent's context is not
                    // itself an Activity.
                    val activity = parent.context as? Activity ?: AdsManager.currentActivity
                    if (activity != null) loadAndShowBannerAds(activity, parent)
                }
                iterator.remove()
            }
        }
    }
}
