/*
 * Shows MAX native ads in app containers and keeps a one-ad cache of preloaded ads.
 * loadAndShowNativeAd either serves a cached ad or calls loadAdInternal; that load's listener then
 * shows the ad in the given container, hands it to an attached pending container, or caches it.
 * showAd binds the ad into a MaxNativeAdView and records it per container and per activity, both
 * keyed by identity hash. It also schedules a preload and registers an attach listener that
 * reloads when the container comes back without a stable ad. One isLoadingAd flag allows a single
 * load at a time, and containers that arrive during a load or before SDK init wait in
 * pendingRequests. Cleanup in destroy, destroyAdForParent and onActivityDestroyed destroys each ad
 * together with its loader and drops map entries.
 */
package com.velmevan.ads

import android.app.Activity
import android.content.ContextWrapper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.velmevan.calculator.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * All state lives in this singleton and is shared by every activity. Map keys are
 * System.identityHashCode values of containers or activities, so the maps never hold those objects
 * themselves.
 */
object NativeAds {
    private const val TAG = "NativeAds"
    /**
     * When the cache reaches this size, onNativeAdLoaded destroys the oldest ad before adding the
     * new one, and preloadAds skips loading.
     */
    private const val MAX_NATIVE_AD_CACHE_SIZE = 1
    /**
     * The check is retryCount < MAX_RETRY, so a first attempt can be followed by at most two
     * retries.
     */
    private const val MAX_RETRY = 2
    /**
     * The wait grows with the attempt: retryCount 0 waits 2000 ms before retry 1, and retryCount 1
     * waits 4000 ms before retry 2.
     */
    private const val RETRY_DELAY_MS = 2000L
    /**
     * Wait after a successful show before preloadAds refills the cache.
     */
    private const val POST_AD_SHOW_RELOAD_DELAY_MS = 15_000L

    /**
     * Preloaded ads not yet shown, each paired with the loader that produced it, because both must
     * be destroyed together.
     */
    private val adCache = ConcurrentLinkedQueue<NativeAdCacheItem>()
    /**
     * Containers waiting for an ad, held weakly so a waiting container can still be garbage
     * collected; cleared references are pruned whenever the map is iterated.
     */
    private val pendingRequests = ConcurrentHashMap<Int, WeakReference<ViewGroup>>()
    /**
     * Claimed by getAndSet in loadAdInternal and cleared in both listener callbacks, on a missing
     * ad unit ID, and in destroy; if it stayed set, no further load could start.
     */
    private val isLoadingAd = AtomicBoolean(false)
    /**
     * This scope only runs the delays; the loads and view work are relaunched on mainScope.
     * SupervisorJob keeps one failing coroutine from cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // --- State tracking maps & listeners ---
    private val activeNativeAds = ConcurrentHashMap<Int, Pair<MaxAd, MaxNativeAdLoader>>()
    /**
     * Activity identity hash to the set of container hashes that showAd filled in that activity;
     * onActivityDestroyed reads it.
     */
    private val activityToParentMap = ConcurrentHashMap<Int, MutableSet<Int>>()
    /**
     * At most one attach listener per container, so repeated shows do not stack listeners.
     */
    private val attachStateListeners = ConcurrentHashMap<Int, View.OnAttachStateChangeListener>()
    /**
     * Time of the last reload per container, read by the attach listener's 300 ms debounce.
     */
    private val lastReloadTime = ConcurrentHashMap<Int, Long>()

    data class NativeAdCacheItem(val adObject: MaxAd, val loader: MaxNativeAdLoader)

    /**
     * Destroys every cached and shown ad with its loader and resets the loading flag. Containers'
     * views, pendingRequests, activityToParentMap, attachStateListeners and lastReloadTime are not
     * touched.
     */
    @JvmStatic
    fun destroy() {
        // destroyAdItem can rethrow, so one failure ends the loops and skips the clears that
        // follow; the exception is only logged.
        try {
            adCache.forEach { destroyAdItem(it.adObject, it.loader) }
            adCache.clear()
            activeNativeAds.values.forEach { destroyAdItem(it.first, it.second) }
            activeNativeAds.clear()
            isLoadingAd.set(false)
            Log.d(TAG, "All native ads and loaders destroyed successfully.")
        } catch (e: Exception) {
            Log.e(TAG, "Error while destroying NativeAds", e)
        }
    }

    /**
     * Destroys the ad shown in one container, empties the container and forgets its state. The
     * finally block drops the map entries even if touching the view throws.
     */
    private fun destroyAdForParent(parent: ViewGroup) {
        val parentId = System.identityHashCode(parent)
        val adInMap = activeNativeAds[parentId]
        if (adInMap != null) {
            val (ad, loader) = adInMap
            destroyAdItem(ad, loader)
        }

        // Ensure UI state and references are cleaned up regardless of ad destroy result
        try {
            parent.setTag(R.id.native_ad_tag, null)
            if (parent.childCount != 0) {
                parent.removeAllViews()
            }
            parent.invalidate()
        } finally {
            activeNativeAds.remove(parentId)
            // The listener is unregistered from the view as well as from the map. Without this, a
            // later showAd would register a second listener next to the stale one.
            attachStateListeners.remove(parentId)?.let { parent.removeOnAttachStateChangeListener(it) }
            lastReloadTime.remove(parentId)

            Log.d(TAG, "UI cleared and references removed for container hash=$parentId")
        }
    }
    /**
     * Public entry point with a static form for Java callers.
     */
    @JvmStatic
    fun destroyAdForParentSafe(parent: ViewGroup) {
        destroyAdForParent(parent)
    }


    /**
     * The finally block makes loader.destroy() run even if destroying the ad throws, but that
     * first exception still reaches the caller. A failure of the loader destroy is only logged.
     */
    private fun destroyAdItem(ad: MaxAd, loader: MaxNativeAdLoader) {
        try {
            loader.destroy(ad)
        } finally {
            // Always destroy the loader too
            try {
                loader.destroy()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to destroy loader: ${e.message}")
            }
        }
    }
    /**
     * Starts one load. With a parentLayout the ad goes straight to that container; with null (a
     * preload) it goes to an attached pending container or the cache. retryCount is 0 on the first
     * call.
     */
    private fun loadAdInternal(
        activity: Activity,
        parentLayout: ViewGroup?,
        retryCount: Int = 0
    ) {
        if (activity.isDestroyed || activity.isFinishing) return

        // getAndSet tests and claims the flag in one step, so only one caller can start a load. A
        // losing caller with a container is parked in pendingRequests; a losing preload is
        // dropped.
        if (isLoadingAd.getAndSet(true)) {
            Log.d(TAG, "An ad is already loading. Queueing if parent exists.")
            parentLayout?.let {
                val parentId = System.identityHashCode(it)
                pendingRequests[parentId] = WeakReference(it)
            }
            return
        }

        val adUnitId = AdsManager.nativeAdUnitId
        // The flag is released before returning, otherwise every later load would be refused.
        if (adUnitId.isNullOrEmpty()) {
            isLoadingAd.set(false)
            Log.w(TAG, "No Applovin native ad unit ID found — skipping load.")
            return
        }

        // A new loader for each load; it travels with the ad into the cache or activeNativeAds and
        // is destroyed with it.
        val loader = MaxNativeAdLoader(adUnitId)
        loader.setNativeAdListener(object : MaxNativeAdListener() {

            override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                // Released first so the retry, or any other caller, can claim the flag again.
                isLoadingAd.set(false)

                Log.w(
                    TAG,
                    "Native ad load failed (code=${error.code}, retry=$retryCount): ${error.message}"
                )

                // No-fill (204) is only retried on the first attempt
                val isSilentFail = when (error.code) {
                    -5001, -1, -1001, -1000 -> true
                    // Example: a 204 at retryCount 0 retries once after 2000 ms, and a second 204
                    // stops. A -1 retries at counts 0 and 1, waiting 2000 ms then 4000 ms, and
                    // stops at 2.
                    204 -> retryCount == 0
                    else -> false
                }

                // The activity and parentLayout stay referenced by the coroutine until the retry
                // runs.
                if (isSilentFail && retryCount < MAX_RETRY &&
                    AdsManager.isSdkInitialized() &&
                    !activity.isFinishing &&
                    !activity.isDestroyed
                ) {
                    // The retry builds a loader of its own, so the failed one is destroyed.
                    try {
                        loader.destroy()
                    } catch (_: Exception) {}
                    // The delay runs on IO, and loadAdInternal is relaunched on the main thread,
                    // where it creates views.
                    scope.launch {
                        delay(RETRY_DELAY_MS * (retryCount + 1))
                        mainScope.launch {
                            loadAdInternal(activity, parentLayout, retryCount + 1)
                        }
                    }
                } else {
                    // On this path, containers already parked in pendingRequests stay parked;
                    // nothing here serves them.
                    Log.w(TAG, "Native ad retry stopped → destroying loader.")
                    try {
                        loader.destroy()
                    } catch (_: Exception) {}
                }
            }

            override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                isLoadingAd.set(false)

                // Immediately show if parent container provided
                if (parentLayout != null) {
                    Log.d(TAG, "Loaded fresh native ad → showing now.")
                    showAd(activity, parentLayout, ad, loader)
                    return
                }

                // Cleared and detached entries are removed as they are met. The first attached
                // container gets the ad and the scan stops, leaving later entries queued. If none
                // qualifies, the ad goes to the cache.
                val iterator = pendingRequests.entries.iterator()

                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    val parent = entry.value.get()

                    if (parent == null) {
                        iterator.remove()
                        continue
                    }
                    if (parent.isAttachedToWindow) {
                        iterator.remove()

                        Log.d(TAG, "Serving pending container from freshly preloaded ad.")
                        showAd(activity, parent, ad, loader)
                        return
                    } else {
                        iterator.remove()
                    }
                }

                // With a cache size of 1, each new preload replaces the cached ad, and the
                // replaced ad and loader are destroyed.
                if (adCache.size >= MAX_NATIVE_AD_CACHE_SIZE) {
                    Log.d(TAG, "Cache full, replacing oldest ad.")
                    val old = adCache.poll()
                    old?.let { destroyAdItem(it.adObject, it.loader) }
                }

                adCache.offer(NativeAdCacheItem(ad, loader))
                Log.d(TAG, "New native ad cached.")
            }
        })
        // The result arrives in one of the two callbacks above, never as a return value.
        loader.loadAd()
    }
    /**
     * Main API – instant show from cache, otherwise load a fresh ad
     */
    @JvmStatic
    fun loadAndShowNativeAd(activity: Activity, parentLayout: ViewGroup) {
        // Premium users get a hidden container and no load.
        if (AdsManager.isUserPremium(activity)) {
            parentLayout.visibility = View.GONE
            return
        }
        if (!AdsManager.isSdkInitialized()) {
            // SDK not ready → cache request and wait
            val parentId = System.identityHashCode(parentLayout)
            Log.d(TAG, "SDK not initialized. Saving native ad request for container key=$parentId")
            pendingRequests[parentId] = WeakReference(parentLayout)
            parentLayout.visibility = View.GONE
            return
        }
        if (activity.isDestroyed || activity.isFinishing) return

        // Only instant if an ad is TRULY cached
        val cached = adCache.poll()
        // poll removes the item, so a cached ad goes to exactly one container.
        if (cached != null) {
            Log.d(TAG, "Using cached native ad instantly.")
            showAd(activity, parentLayout, cached.adObject, cached.loader)
            return
        }

        Log.d(TAG, "No cached ad found → loading a fresh native ad.")
        // If a load is already running, loadAdInternal parks this container instead of loading.
        loadAdInternal(activity, parentLayout)
    }

    /**
     * Auto-clean all native ads when an Activity is destroyed
     */
    @JvmStatic
    fun onActivityDestroyed(activity: Activity) {
        // Only containers that showAd recorded for this activity are cleaned here. Their views are
        // not cleared, and listener entries leave the map without being unregistered from the
        // view.
        val activityId = System.identityHashCode(activity)
        Log.d(TAG, "Activity destroyed → cleaning native ads for hash: $activityId")

        val parentIds = activityToParentMap[activityId]
        if (parentIds != null) {
            parentIds.forEach { pid ->
                // Remove from active map
                activeNativeAds.remove(pid)?.let { (ad, loader) ->
                    try {
                        destroyAdItem(ad, loader)
                        Log.d(TAG, "Destroyed Applovin ad for parent hash: $pid")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error destroying ad", e)
                    }
                }

                // Remove attach listeners
                attachStateListeners.remove(pid)

                // Remove debounce timestamps
                lastReloadTime.remove(pid)
            }
            activityToParentMap.remove(activityId)
        }

        // Drop pending requests whose container has been garbage collected
        val iterator = pendingRequests.entries.iterator()
        // Only cleared references are pruned; live containers stay queued even if they belonged to
        // this activity. Any exception simply ends the pruning.
        while (iterator.hasNext()) {
            try {
                val entry = iterator.next()
                if (entry.value.get() == null) {
                    iterator.remove()
                }
            } catch (_: Exception) {
                break
            }
        }

    }


    /**
     * Process any pending native ad loads whose containers are attached
     */
    @JvmStatic
    fun processPendingRequests() {
        // Returns at once when no container is waiting.
        if (pendingRequests.isEmpty()) return
        // Only proceed while an activity is in the foreground
        if (AdsManager.currentActivity == null) return
        // Entries that are detached, or whose activity cannot be resolved or is finishing, stay
        // queued for a later call.
        val iterator = pendingRequests.entries.iterator()
        while (iterator.hasNext()) {
            val (_, parentRef) = iterator.next()
            val parent = parentRef.get()
            // Remove if the view is garbage collected
            if (parent == null) {
                iterator.remove()
                continue
            }
            // Only load if the view is currently attached to the window
            if (parent.isAttachedToWindow) {
                // Resolve the activity from the parent's context
                val parentContext = parent.context
                // Only one ContextWrapper layer is unwrapped; a deeper wrapping yields null, and
                // the entry stays queued.
                val parentActivity = when {
                    parentContext is Activity -> parentContext
                    parentContext is ContextWrapper -> parentContext.baseContext as? Activity
                    else -> null
                }
                // Safety Check: ensure the activity we are about to use is valid
                if (parentActivity != null && !parentActivity.isFinishing && !parentActivity.isDestroyed) {
                    // Removed before the call because loadAndShowNativeAd may park the same key
                    // again (SDK not ready, or a load running). Removing it afterwards would
                    // delete that new entry.
                    iterator.remove() // Process this entry
                    // Pass the fetched parentActivity to the load function
                    loadAndShowNativeAd(parentActivity, parent)
                }
            }
        }
    }

    /**
     * Show native ad UI
     */
    private fun showAd(
        activity: Activity,
        parentLayout: ViewGroup,
        ad: MaxAd,
        loader: MaxNativeAdLoader
    ) {
        // An ad arriving for a dead activity is destroyed rather than cached.
        if (activity.isFinishing || activity.isDestroyed) {
            destroyAdItem(ad, loader)
            return
        }

        val parentId = System.identityHashCode(parentLayout)
        val activityId = System.identityHashCode(activity)

        // --- Step 1: Persist activity -> parent relationship for per-activity cleanup ---
        val activityParents = activityToParentMap.getOrPut(activityId) { ConcurrentHashMap.newKeySet() }
        activityParents.add(parentId)

        // Step 2: Ad Replacement Logic (Destroy previous ad if existing)
        val prev = activeNativeAds.remove(parentId)
        // Each container holds at most one live ad; the previous ad and its loader are destroyed
        // before the new one is bound.
        if (prev != null) {
            Log.d(TAG, "Same ad already loaded → destroying previous one.")
            destroyAdItem(prev.first, prev.second)
        }
        // The tag stays null until the new ad is attached, and the attach listener reads a null
        // tag as "no ad".
        parentLayout.setTag(R.id.native_ad_tag, null)

        try {
            // The ids below must exist in native_banner_applovin. The media holder, icon container
            // and rating views are used without null checks, so a missing id throws, and the catch
            // below destroys the ad.
            val adViewBinder = MaxNativeAdViewBinder.Builder(R.layout.native_banner_applovin)
                .setMediaContentViewGroupId(R.id.media_view_container)
                .setIconImageViewId(R.id.icon_image_view)
                .setTitleTextViewId(R.id.title_text_view)
                .setBodyTextViewId(R.id.body_text_view)
                .setAdvertiserTextViewId(R.id.advertiser_textView)
                .setOptionsContentViewGroupId(R.id.ad_options_view)
                .setCallToActionButtonId(R.id.cta_button)
                .build()

            val nativeAdView = MaxNativeAdView(adViewBinder, activity)
            // render fills the bound views. The code below then sets media, icon, options, rating
            // and advertiser by hand.
            loader.render(nativeAdView, ad)

            val mediaHolder = nativeAdView.findViewById<ViewGroup>(R.id.media_view_container)
            mediaHolder.let {
                it.removeAllViews()
                val mediaView = ad.nativeAd?.mediaView
                if (mediaView != null) {
                    // A view can have only one parent, and addView on a view that already has one
                    // throws, so the media view is detached first.
                    if (mediaView.parent != null) {
                        (mediaView.parent as ViewGroup).removeView(mediaView)
                    }
                    it.addView(mediaView)
                    it.visibility = View.VISIBLE
                } else {
                    it.visibility = View.GONE
                }
            }

            val iconContainer = nativeAdView.findViewById<View>(R.id.icon_container)
            val icon = ad.nativeAd?.icon
            if (icon?.drawable != null) {
                iconContainer.visibility = View.VISIBLE
                val iconImageView = nativeAdView.findViewById<ImageView>(R.id.icon_image_view)
                iconImageView.setImageDrawable(icon.drawable)
            } else {
                iconContainer.visibility = View.GONE
            }

            val adOptionsContainer = nativeAdView.findViewById<View>(R.id.ad_options_container)
            val adOptionsView = nativeAdView.findViewById<ViewGroup>(R.id.ad_options_view)
            val optionsView = ad.nativeAd?.optionsView
            // Only the options holder is required; its outer container is optional through the
            // safe calls.
            if (optionsView != null && adOptionsView != null) {
                (optionsView.parent as? ViewGroup)?.removeView(optionsView)
                adOptionsView.removeAllViews()
                adOptionsView.addView(optionsView)
                adOptionsContainer?.visibility = View.VISIBLE
                adOptionsView.visibility = View.VISIBLE
            } else {
                adOptionsContainer?.visibility = View.GONE
            }

            val ratingView = nativeAdView.findViewById<RatingBar>(R.id.star_rating_view)
            val starRating = ad.nativeAd?.starRating
            // Ratings below 3.0 are hidden. Example: 4.5 shows 4.5 stars, 2.9 hides the bar, and
            // 6.0 would show as 5.0.
            if (starRating != null && starRating >= 3.0) {
                // Cap the rating at 5 stars
                ratingView.rating = starRating.toFloat().coerceAtMost(5.0f)
                ratingView.visibility = View.VISIBLE
            } else {
                ratingView.visibility = View.GONE
            }

            val advertiserView = nativeAdView.findViewById<TextView>(R.id.advertiser_textView)
            val advertiser = ad.nativeAd?.advertiser
            // Advertiser text that starts with "http" is hidden along with blank text.
            if (!advertiser.isNullOrBlank() && !(advertiser.startsWith("http"))) {
                advertiserView.text = advertiser
                advertiserView.visibility = View.VISIBLE
            }else{
                advertiserView.visibility = View.GONE
            }


            // The tag is set before the view is added, and activeNativeAds is updated after; the
            // attach listener checks both to judge whether the ad is stable.
            if (nativeAdView.parent == null) {
                parentLayout.setTag(R.id.native_ad_tag, ad)
                parentLayout.removeAllViews()
                parentLayout.addView(nativeAdView)
                parentLayout.visibility = View.VISIBLE
                Log.d(TAG, "Native ad rendered and shown successfully from network: ${ad.networkName}")
                activeNativeAds[parentId] = ad to loader

                // Step 3: Schedule next preload after 15 seconds
                scope.launch {
                    // Every successful show schedules this. preloadAds still skips if the cache is
                    // full or a load is running, and the activity stays referenced until then.
                    delay(POST_AD_SHOW_RELOAD_DELAY_MS)
                    mainScope.launch {
                        preloadAds(activity)
                    }
                }

                // Step 4: Register a single attach listener per container
                if (!attachStateListeners.containsKey(parentId)) {
                    // After 300 ms the listener forgets the container's record if the container is
                    // empty or untagged. It reloads only if child 0 is not a MaxNativeAdView or no
                    // record remains, no load runs, the SDK is ready, and over 300 ms have passed
                    // since the last reload. Example: reattached with the ad still shown and
                    // recorded does nothing.
                    val listener = object : View.OnAttachStateChangeListener {
                        override fun onViewAttachedToWindow(v: View) {
                            mainScope.launch {
                                delay(300L)
                                // v is the container itself, so this key equals parentId.
                                val key = System.identityHashCode(v)
                                val vg = v as ViewGroup
                                val tagAd = vg.getTag(R.id.native_ad_tag)
                                val containerEmpty = vg.childCount == 0
                                if (containerEmpty || tagAd == null) {
                                    activeNativeAds.remove(key)
                                    lastReloadTime.remove(key)
                                }

                                val now = System.currentTimeMillis()
                                val last = lastReloadTime.getOrDefault(key, 0L)
                                val isLoading = isLoadingAd.get()
                                val hasNativeAd =
                                    vg.childCount != 0 && vg.getChildAt(0) is MaxNativeAdView
                                val containsAd = activeNativeAds.containsKey(key)

                                // RELOAD LOGIC using active map
                                val isAdStateStable = hasNativeAd && containsAd
                                if (!isAdStateStable && !isLoading) {
                                    val debounceOk = now - last > 300
                                    if (AdsManager.isSdkInitialized() && debounceOk) {
                                        lastReloadTime[key] = now

                                        // The reload uses AdsManager.currentActivity, not the
                                        // activity captured when the ad was shown.
                                        AdsManager.currentActivity?.let { currentActivity ->
                                            loadAndShowNativeAd(currentActivity, vg)
                                        }
                                    }
                                }
                            }
                        }

                        // Detaching needs no action; all checks happen on reattach.
                        override fun onViewDetachedFromWindow(v: View) {}
                    }

                    parentLayout.addOnAttachStateChangeListener(listener)
                    attachStateListeners[parentId] = listener
                }
            } else {
                Log.w(TAG, "Native ad view already attached; skipping render.")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Exception while showing native ad", e)
            // On any binding failure the new ad and loader are destroyed. The previous ad's entry
            // was already removed in step 2.
            destroyAdItem(ad, loader)
        }
    }

    /**
     * A load in progress is not counted, so this can be true while an ad is still arriving.
     */
    fun isCacheEmptyAndNoPendingRequests(): Boolean {
        return adCache.isEmpty() && pendingRequests.isEmpty()
    }

    /**
     * With a null parent, loadAdInternal sends the result to a waiting attached container or to
     * the cache.
     */
    fun preloadAds(activity: Activity) {
        if (!AdsManager.isSdkInitialized()) return
        // This read is only a pre-check; the getAndSet in loadAdInternal is what actually prevents
        // two loads.
        if (isLoadingAd.get()) return

        // Keep at most MAX_NATIVE_AD_CACHE_SIZE ads cached
        if (adCache.size < MAX_NATIVE_AD_CACHE_SIZE) {
            Log.d(TAG, "Preloading new ad in background…")
            loadAdInternal(activity, null)
        } else {
            Log.d(TAG, "Cache full (${adCache.size}/$MAX_NATIVE_AD_CACHE_SIZE), skipping preload.")
        }
    }

}
