package com.appnext.suggestedappswider

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

import androidx.annotation.Keep

import com.appnext.core.AppnextError
import com.appnext.core.UserCallbacks
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.R
import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.nexdk.callbacks.AdViewCallbacks
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import com.appnext.nexdk.domain.model.AdUnitType
import com.appnext.nexdk.presentation.ui.views.CustomWebView
import com.safedk.android.analytics.brandsafety.DetectTouchUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Keep
class AppnextSuggestedAppsWiderView @JvmOverloads constructor(
    context: Context,
    val attrs: AttributeSet? = null,
    val defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private lateinit var customWebView: CustomWebView
    // The placement this view's XML gives, if any; it wins over the shared one at load.
    private var ownPlacementId: String? = null

    init {
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.BannerView, 0, 0
        )
        try {
            // placementId lives in the companion, so every instance shares it. A view whose XML
            // sets the attribute overwrites the value for all later views, and one without it
            // keeps the previous value; a view with it also keeps its own.
            ownPlacementId = typedArray.getString(R.styleable.BannerView_placementId)
            placementId = ownPlacementId ?: placementId
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading the attribute
            // throws.
            typedArray.recycle()
        }
    }

    companion object{
        const val WIDTH_DP = 300
        const val HEIGHT_DP = 250
        var placementId = ""
    }

    private fun initCustomWebView(userCallbacks: UserCallbacks?) {
        try {
            val density = this.resources.displayMetrics.density
            // A web view from an earlier load is taken out first.
            if (::customWebView.isInitialized) {
                removeView(customWebView)
                customWebView.destroyWebView()
            }
            customWebView = CustomWebView(
                this.context,
                null,
                defStyleAttr,
                userCallbacks
            )
            customWebView.setCornerRadius(floatArrayOf(70f, 70f, 70f, 70f, 70f, 70f, 70f, 70f))

            // Converts dp to pixels, truncating. At density 2.0 this gives 600 x 500 px.
            val layoutParams = LayoutParams(
                (WIDTH_DP * density).toInt(),
                (HEIGHT_DP * density).toInt()
            )
            customWebView.setPlacementId(ownPlacementId ?: placementId)
            customWebView.setAdUnitType(AdUnitType.SuggestedApps)
            customWebView.setLayoutParams(layoutParams)
            customWebView.setAdUnitId(1202)
            addView(customWebView)
            // Placement, type, size and attachment are all set before loading starts.
            customWebView.startLoadingUrl()
        }catch (e: Throwable){
            // The failure is not rethrown. The callbacks get a view error, it is reported on the
            // IO dispatcher instead of the UI thread, and a null message becomes the text "null".
            (userCallbacks as? AdCallbacks)?.onViewError(AppnextError(e.message.toString()))
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        methodName = "AppnextSuggestedAppsWiderView_initCustomWebView",
                        message = e.message.toString()
                    )
                )
            }
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // Every touch is passed to DetectTouchUtils first. Normal dispatch and its result are
        // unchanged.
        DetectTouchUtils.viewOnTouch("com.appnext", this, event)
        return super.dispatchTouchEvent(event)
    }

    fun load(container: AppnextSuggestedAppsWiderDataContainer, callbacks: AdViewCallbacks?) {
        try {
            AppLogger.logTimerEvent("AppnextSuggestedAppsWiderView load ${container.getEcpm()}")
            // Each call builds and adds a new web view in place of the last one.
            initCustomWebView(callbacks)
        }catch (e: Throwable){
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        methodName = "AppnextSuggestedAppsWiderView_load",
                        message = e.message.toString()
                    )
                )
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val visibility = true
        if (!visibility) {
            setMeasuredDimension(0, 0)
            return
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
