/*
 * Connects JavaScript running in a web view to native Android behavior. Page script calls the
 * @JavascriptInterface methods to open links, read ad and theme data, store key/value cache
 * entries, report analytics events and fire GET requests. Activity launches made from this file go
 * through startActivityWithClickDetection, which passes the intent to the brand-safety detector
 * before starting it. Load results and in-app web view requests are not acted on here; they are
 * emitted on shared flows from an IO coroutine scope for collectors elsewhere. Most getters read
 * the attached view, so it must be set before page script runs, or they return "null" text or
 * empty strings.
 */
package com.appnext.nexdk.presentation.ui.jsinterface

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.webkit.JavascriptInterface
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.analytics.managers.impl.AnalyticsManager
import com.appnext.nexdk.data.network.AppNextAPI
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import com.appnext.nexdk.domain.model.AdUnitType
import com.appnext.nexdk.domain.model.WebViewData
import com.appnext.nexdk.domain.usercases.FireGetRequestUseCase
import com.appnext.nexdk.presentation.ui.views.CustomWebView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.Gson
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Holds the context used to start activities and report analytics, and the API handed to each GET
 * request use case.
 */
class WebAppInterface(
    private val context: Context,
    private val baseApi: AppNextAPI,
) {

    companion object {
        const val GOOGLE_MARKET_PREFIX = "market://"
        const val INTENT_PREFIX = "intent://"

        // Reports the intent to SafeDK ad-click detection before starting the activity.
        fun startActivityWithClickDetection(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            // A null intent is dropped silently, so nothing is detected or started.
            if (intent == null) {
                return
            }
            // Detection is called before the launch, so it still runs when startActivity then
            // throws; callers catch that exception.
            BrandSafetyUtils.detectAdClick(intent, "com.appnext")
            context.startActivity(intent)
        }

        fun openPlayStore(marketUrl: String, context: Context) {
            val uri = Uri.parse(marketUrl)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // NEW_TASK is needed when the context is not an Activity, such as an application
            // context; without it startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // Failures, such as no installed activity handling the market URI, are only logged.
            try {
                startActivityWithClickDetection(context, intent)
            } catch (e: Exception) {
                e.printStackTrace()
                AppLogger.e("WebAppInterface", "Error: ${e.message}")
            }
        }

        fun openIntentUrl(intentUrl: String, context: Context) {
            try {
                val intent = Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                // Clearing component and selector and adding BROWSABLE limits resolution to
                // activities that accept browser links, instead of one named by the page.
                intent.component = null
                intent.selector = null
                // Masks off the four URI-grant flags so the launched activity gets no permission
                // to this app's content URIs; for example, flags 0x10000001 become 0x10000000,
                // keeping NEW_TASK and dropping read-grant.
                intent.flags = intent.flags and (
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                    ).inv()
                startActivityWithClickDetection(context, intent)
            } catch (e: Exception) {
                e.printStackTrace()
                AppLogger.e("WebAppInterface", "Error opening URL in webview: ${e.message}")
            }
        }

        fun openBrowser(url: String, context: Context) {
            try {
                AppLogger.i(
                    "WebInterface",
                    "openInBrowser + -> $url"
                )

                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivityWithClickDetection(context, browserIntent)
            } catch (e: Exception) {
                AppLogger.e("WebAppInterface", "Error opening URL in browser: ${e.message}")
            }
        }
    }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope and the other
     * emits.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Both flows have no replay and no extra buffer, so emit suspends until every current
     * collector takes the value, and a value emitted with no collector is lost.
     */
    private val _loadSuccessSharedFlow = MutableSharedFlow<Boolean>()
    private val _openInWebViewSharedFlow = MutableSharedFlow<Pair<Boolean, WebViewData>>()

    val openInWebViewCalledSharedFlow: SharedFlow<Pair<Boolean, WebViewData>> = _openInWebViewSharedFlow.asSharedFlow()
    val loadSuccessSharedFlow: SharedFlow<Boolean> = _loadSuccessSharedFlow.asSharedFlow()

    /**
     * Set by the owning web view; every getter and reporter reads through it, and while it is null
     * they yield empty strings, "null" text or nothing.
     */
    var view: CustomWebView? = null

    /**
     * JavaScript bridge calls arrive off the main thread, so the emit is launched on the IO scope
     * and the method returns at once; the boolean in the pair is always true here.
     */
    @JavascriptInterface
    fun openInWebView(url: String, packageName: String, campaignGoal: String) {
        try {
            scope.launch {
                _openInWebViewSharedFlow.emit(
                    true to WebViewData(
                        url,
                        packageName,
                        campaignGoal
                    )
                )
            }
        } catch (e: Throwable) {
            AppLogger.e("WebAppInterface", e.message ?: "")
        }
    }

    @JavascriptInterface
    fun openInBrowser(url: String) {
        try {
            AppLogger.i(
                "WebInterface",
                "openInBrowser + -> $url"
            )

            // Same launch as the companion openBrowser, except that a failure here is also sent as
            // a crash report.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            startActivityWithClickDetection(context, browserIntent)
        } catch (e: Exception) {
            AppLogger.e("WebAppInterface", "Error opening URL in browser: ${e.message}")
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        methodName = "openInBrowser",
                        message = e.localizedMessage.toString()
                    )
                )
            }
        }
    }

    // Returns an empty string if unable to get the data.
    @JavascriptInterface
    fun getData(): String {
        // Builds one JSON object for the page. uid joins placement and ad unit ids, so placement
        // "p1" with unit "a2" gives "p1_a2". With no view attached, adUnit and auid are "null"
        // text, uid is "null_null", and the postback is looked up for AdUnitType.None with an
        // empty placement.
        return try {
            AppLogger.logTimerEvent("getData")
            val data: Map<String, Any?> = mapOf(
                "original" to view?.originalJson,
                "installed" to view?.installedPackages,
                "isSmartBanner" to view?.isSmartBanner,
                "adUnit" to "${view?.adUnitType}",
                "auid" to "${view?.adUnitId}",
                "uid" to "${view?.placementId}_${view?.adUnitId}",
                "postback" to AppnextSDK.getInstance().sdkRepository.getPostback(
                    view?.adUnitType ?: AdUnitType.None,
                    view?.placementId ?: ""
                )
            )

            Gson().toJson(data) ?: ""
        } catch (e: Exception) {
            AppLogger.e("WebAppInterface", e.message ?: "")
            return ""
        }
    }

    // Returns an empty string if unable to get the data.
    @JavascriptInterface
    fun getInstalledPackages(): String {
        return try {
            AppLogger.logTimerEvent("getInstalledPackages")
            // Returns the same value that getData sends under "installed", but on its own.
            view?.installedPackages ?: ""
        } catch (e: Exception) {
            AppLogger.e("WebAppInterface", e.message ?: "")
            ""
        }
    }

    @JavascriptInterface
    fun loadSuccess(loaded: Boolean) {
        AppLogger.i(
            "WebInterface",
            "loadSuccess + -> $loaded"
        )
        runCatching {
            scope.launch {
                // Emitted from the IO scope so the bridge thread is not blocked waiting for
                // collectors.
                _loadSuccessSharedFlow.emit(loaded)
            }
        }.onFailure {
            AppLogger.e("WebAppInterface", "Error" + "loadSuccess: ${it.localizedMessage}")
        }
    }

    @JavascriptInterface
    fun setLayoutCorners(topLeft: Int, topRight: Int, bottomRight: Int, bottomLeft: Int) {
        // Radii go to the view in clockwise order starting at top-left; nothing happens when no
        // view is attached.
        view?.setCornerRadius(topLeft, topRight, bottomRight, bottomLeft)
    }

    @JavascriptInterface
    fun setLayoutId(layoutID: String) {
        // The stored id is later sent as layoutId with every technical and product report.
        view?.layoutId = layoutID
    }

    // Returns an empty string if unable to get the data.
    @JavascriptInterface
    fun getOriginalJson(): String {
        AppLogger.logTimerEvent("getOriginalJson")
        return view?.originalJson ?: ""
    }

    @JavascriptInterface
    fun onViewRendered(message: String) {
        try {
            AppLogger.d("onViewRendered", "onViewRendered message = $message")
            // The visibility change is posted to the view's UI thread because bridge calls run off
            // it; the view is read again inside the runnable.
            view?.post { view?.visibility = View.VISIBLE }
        } catch (e: Exception) {
            AppLogger.e("WebAppInterface", e.message ?: "")
        }
    }

    @JavascriptInterface
    fun reportTechnical(eventId: String, answer: String, action: String) {
        AppLogger.i(
            "WebInterface",
            "Report Technical Event from web Event + -> $eventId / $answer"
        )
        // Technical and product reports make the same reportEvent call with identical arguments,
        // and the action string becomes the click id.
        AnalyticsManager.reportEvent(
            context = context,
            label = eventId,
            value = answer,
            clickID = action,
            adUnit = "${view?.adUnitType}",
            auid = "${view?.adUnitId}",
            layoutId = view?.layoutId ?: ""
        )
    }

    @JavascriptInterface
    fun reportProduct(eventId: String, answer: String, action: String) {
        AppLogger.i(
            "WebInterface",
            "Report Product Event from web Event + -> $eventId / $answer"
        )
        // Identical to reportTechnical apart from the log text.
        AnalyticsManager.reportEvent(
            context = context,
            label = eventId,
            value = answer,
            clickID = action,
            adUnit = "${view?.adUnitType}",
            auid = "${view?.adUnitId}",
            layoutId = view?.layoutId ?: ""
        )
    }

    @JavascriptInterface
    fun getAdUnit(): String {
        // Returns "null" text when no view is attached.
        return "${view?.adUnitType}"
    }

    @JavascriptInterface
    fun darkTheme(): Boolean {
        AppLogger.i(
            "WebInterface",
            "darkTheme"
        )
        AppLogger.logTimerEvent("darkTheme")
        return try {
            // Keeps only the night bits of uiMode; only UI_MODE_NIGHT_YES returns true, and
            // undefined or any other value counts as light.
            when (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> return false // Night mode is not active, we're using the light theme
                Configuration.UI_MODE_NIGHT_YES -> return true // Night mode is active, we're using dark theme
                Configuration.UI_MODE_NIGHT_UNDEFINED -> return false
                else -> false
            }
        } catch (e: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun setWebCache(key: String, value: String) {
        AppLogger.d(
            "WebInterface",
            "setWebCache key = $key value = $value "
        )
        try {
            // Any failure is logged at debug level and the write is dropped.
            AppnextSDK.getInstance().sdkRepository.setWebCache(key, value)
        } catch (e: Throwable) {
            AppLogger.d("WebInterface", e.toString())
        }
    }

    @JavascriptInterface
    fun getWebCache(key: String): String {
        return try {
            // Any failure returns an empty string to the page.
            val data = AppnextSDK.getInstance().sdkRepository.getWebCache(key)
            AppLogger.d(
                "WebInterface",
                "getWebCache key = $key value = $data "
            )
            data
        } catch (e: Throwable) {
            AppLogger.d("WebInterface", e.toString())
            ""
        }
    }


    @JavascriptInterface
    fun openDeepLink(deepLink: String) {
        try {
            AppLogger.i("WebInterface", "openDeepLink + -> $deepLink")
            val googleApi = GoogleApiAvailability.getInstance()
            val resultCode = googleApi.isGooglePlayServicesAvailable(context)
            // The link opens only when Google Play services reports SUCCESS; otherwise it is
            // logged and dropped with no crash report.
            if (resultCode == ConnectionResult.SUCCESS) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivityWithClickDetection(context, intent)
            } else {
                AppLogger.d("WebAppInterface", "no google services on device")

            }
        } catch (e: Exception) {
            AppLogger.e("WebAppInterface", "Error: ${e.message}")
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        methodName = "AnalyticsEventCounterManager_getNextCounter",
                        message = e.localizedMessage.toString()
                    )
                )
            }
        }
    }


    @JavascriptInterface
    fun get(url: String) {
        try {
            AppLogger.i("WebInterface", "get + -> $url")
            // A new use case is built for each call with the injected API; anything thrown while
            // building or executing it is sent as a crash report.
            FireGetRequestUseCase(url = url, baseApi = baseApi).execute()
        } catch (e: Throwable) {
            GlobalScope.launch(Dispatchers.IO) {
                sendReport(
                    CrashReport(
                        methodName = "WebAppInterface_get",
                        message = e.localizedMessage.toString()
                    )
                )
            }
        }
    }

}
