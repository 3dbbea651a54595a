/*
 * A FrameLayout that shows an ad web page in an inner WebView and follows click-through redirect
 * chains in a second, hidden WebView. init inflates the layout, adds the JavaScript bridges,
 * starts the flow observers on viewScope and configures both web views; startLoadingUrl then loads
 * either the bundled asset page or a newer downloaded bundle. The open-in-webview observer stores
 * the current app URL, campaign goal and package name, which the redirect client and the timeout
 * timer read later to reach the store page. The load-success observer writes loadedVersion back to
 * ZipVersionManager as the last working version, and it reports failures together with the last
 * recorded error text. Corner radii feed a clip path that is rebuilt on every size change.
 */
package com.appnext.nexdk.presentation.ui.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.appnext.core.UserCallbacks
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.R
import com.appnext.nexdk.callbacks.AdViewCallbacks
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import com.appnext.nexdk.analytics.managers.impl.AnalyticsManager
import com.appnext.nexdk.analytics.models.AnalyticsEventType
import com.appnext.nexdk.analytics.models.ModuleType
import com.appnext.nexdk.domain.model.AdUnitType
import com.appnext.nexdk.presentation.ui.jsinterface.WebAppInterface
import com.appnext.nexdk.update.ZipVersionManager
import com.appnext.suggestedappswider.SuggestedAppWebAppInterface
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CustomWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val callbacks: UserCallbacks?
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned in init from the inflated layout; if init throws before that assignment, every
     * later access to webView throws UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView

    /**
     * Holds at most one pending redirect timeout. startRedirectionTimeoutTimer cancels the old
     * timer before it makes a new one, and a store, intent or browser hand-off cancels it early.
     */
    private var redirectionTimeoutTimer: CountDownTimer? = null
    private val job = Job()
    /**
     * Runs on the main thread, so the flow collectors can touch views directly. Cancelling job in
     * onDetachedFromWindow ends the collectors for good, because only init launches them.
     */
    private val viewScope = CoroutineScope(Dispatchers.Main + job)
    private val zipVersionManager = ZipVersionManager(context)
    /**
     * The bundle version that is recorded as working when the page reports success. It starts as
     * the last downloaded version, and fireUrl replaces it only when it picks the downloaded
     * bundle.
     */
    private var loadedVersion = zipVersionManager.lastDownloadedZipVersion
    /**
     * These three values are written only by the open-in-webview observer. The redirect client
     * reads the campaign goal, and the error handler and the timeout timer build the store URL
     * from the package name.
     */
    private var currentCampaignGoal = ""
    private var currentAppPackageName = ""
    private var currentAppUrl = ""
    /**
     * Latest value from loadSuccessSharedFlow, which startMonitoringSuccess checks after its
     * delay.
     */
    private var successMonitor = false
    /**
     * Last error description recorded by an error callback. It is sent with the rendering-failure
     * analytics event, and it stays empty if no error was seen.
     */
    private var webViewLoadingError = ""
    /**
     * adUnitType and placementId choose which data installedPackages and originalJson return, so
     * set them before those getters are read.
     */
    var adUnitType: AdUnitType = AdUnitType.None
    var adUnitId: Int = 0
    var placementId: String = ""
    var smartBanner: Boolean = false
    /**
     * Eight values given as x,y pairs for top-left, top-right, bottom-right and bottom-left, the
     * order Path.addRoundRect expects. The default rounds the top-right and bottom-left corners by
     * 70 px and leaves the other two square.
     */
    var cornerRadius = floatArrayOf(0f, 0f, 70f, 70f, 0f, 0f, 70f, 70f)

    // region PaintingObjects
    private val path = Path()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // can change color if wanted to see where is the box
        color = Color.RED
        style = Paint.Style.FILL
    }
    var layoutId: String = ""

    init {
        try {
            AppLogger.logTimerEvent("before init")
            // attachToRoot=true adds the layout's children to this FrameLayout, which is why
            // findViewById can find webView and hidden_webView on this view.
            LayoutInflater.from(context).inflate(R.layout.custom_webview_layout, this, true)
            setBackgroundColor(Color.TRANSPARENT)
            webView = findViewById(R.id.webView)
            if (!AppnextSDK.getInstance().isInitialized())
                AppLogger.e("Appnext", "SDK not Initilized init")
            // Web contents debugging only in a debuggable host app.
            if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                WebView.setWebContentsDebuggingEnabled(true)
            // setupWebView runs further down and installs its own client on this same view, which
            // replaces the client set here.
            webView.webViewClient = generateAdWebViewClient()
            if (AppnextSDK.getInstance().isInitialized()) {
                // The bridges and observers are added only when the SDK is initialized; otherwise
                // the page loads with no JavaScript interfaces and nothing collects the flows.
                val webAppInterface =
                    WebAppInterface(
                        context = context,
                        baseApi = AppnextSDK.getInstance().sdkRepository.baseApi
                    ).apply {
                        view = this@CustomWebView
                    }
                // The page's scripts reach these objects as window.AndroidInterface and
                // window.SuggestedApps.
                webView.addJavascriptInterface(webAppInterface, "AndroidInterface")
                callbacks?.let {
                    webView.addJavascriptInterface(
                        SuggestedAppWebAppInterface(
                            it as AdViewCallbacks
                        ), "SuggestedApps"
                    )
                }
                setObservers(webAppInterface)
            }
            setupWebView(webView)
            // The view starts hidden; WebAppInterface gets a reference to this view through its
            // view property.
            this@CustomWebView.visibility = INVISIBLE
        } catch (throwable: Throwable) {
            // A failure anywhere in setup is reported from an IO coroutine, and the view keeps
            // whatever setup had finished before the throw.
            viewScope.launch(Dispatchers.IO) {
                sendReport(
                    error = CrashReport(
                        message = throwable.message.toString(),
                        methodName = "CustomWebView_init"
                    )
                )
            }
        }
        AppLogger.logTimerEvent("after init")
    }

    /**
     * Each corner gets equal x and y radii. For example, (10, 20, 30, 40) becomes [10,10, 20,20,
     * 30,30, 40,40], and setCornerRadii stores this array and redraws.
     */
    fun setCornerRadius(topLeft: Int, topRight: Int, bottomRight: Int, bottomLeft: Int) {
        val topLeftRadius = topLeft.toFloat()
        val topRightRadius = topRight.toFloat()
        val bottomRightRadius = bottomRight.toFloat()
        val bottomLeftRadius = bottomLeft.toFloat()
        setCornerRadii(
            floatArrayOf(
                topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius
            )
        )
    }

    /**
     * Does nothing when no timer has been started.
     */
    private fun cancelRedirectionTimer() {
        redirectionTimeoutTimer?.cancel()
    }

    /**
     * Chooses the bundled asset page by default. It switches to the downloaded bundle only when a
     * downloaded version is recorded, differs from the fixed baseline, and isNewVersion accepts it
     * against that baseline.
     */
    private fun fireUrl(forceNewFile: Boolean) {
        AppLogger.i("fireUrl", "adUnit =$adUnitType")
        try {
            // prefer the downloaded web bundle when it is newer than the bundled one
            var urlToLoad = "file:///android_asset/www/index.html"
            val lastDownloadedZipVersion = zipVersionManager.lastDownloadedZipVersion
            if (lastDownloadedZipVersion.isNotEmpty()) {
                if (lastDownloadedZipVersion != "1.0.60" && ZipVersionManager.isNewVersion(
                        lastDownloadedZipVersion,
                        "1.0.60"
                    )
                ) {
                    loadedVersion = lastDownloadedZipVersion
                    var dir = context.filesDir.path
                    // Rewrites the per-user files path prefix into the /data/data/ form before the
                    // file URL is built. For example, /data/user/0/pkg/files becomes
                    // /data/data/pkg/files.
                    dir = dir.replace("/data/user/0/", "/data/data/")
                    urlToLoad =
                        "file://$dir/www/$lastDownloadedZipVersion/index.html"
                }
            }
            AppLogger.i("WEB_VERSION_PATH", "Opening web view with URL $urlToLoad")
            AppLogger.logTimerEvent("load url")
            // post queues the load on the view's UI thread instead of running it inline.
            webView.post { webView.loadUrl(urlToLoad) }
        } catch (throwable: Throwable) {
            viewScope.launch(Dispatchers.IO) {
                sendReport(
                    error = CrashReport(
                        message = throwable.message.toString(),
                        methodName = "CustomWebView_fireUrl"
                    )
                )
            }
        }
    }

    /**
     * Sends every page event to the brand-safety hooks and records error descriptions in
     * webViewLoadingError. Navigation keeps the default WebViewClient behaviour because it returns
     * whatever super decides.
     */
    private fun generateAdWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            /**
             * when a new iframe loads add a creative info object for that resource (if exists), Provided by SafeDK
             */
            override fun onLoadResource(
                webView: WebView?,
                url: String?
            ) {
                super.onLoadResource(webView, url)
                CreativeInfoManager.onResourceLoaded("com.appnext",webView, url)
            }

            /**
             * on page finished loading save data on the creativeInfo if available and mark the
             * load as finished, so no data would be added to the creative. Provided by SafeDK
             */
            override fun onPageFinished(view: WebView?, url: String?) {
                BrandSafetyUtils.onWebViewPageFinished("com.appnext",view, url)
                super.onPageFinished(view, url)
                AppLogger.logTimerEvent("onPageFinished $url")
            }

            /**
             * marks the time that the load started. Provided by SafeDK
             */
            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)
                BrandSafetyUtils.onWebViewPageStarted("com.appnext",view, url)
            }

            /**
             * when receiving error  cancel creative info (remove from cache) Provided by SafeDK
             */
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                BrandSafetyUtils.onWebViewReceivedError("com.appnext",view, request, error)
                super.onReceivedError(view, request, error)
                webViewLoadingError = error?.description.toString()
                AppLogger.e("WebViewError", error?.description.toString())
            }

            /**
             * Enhances the original request with creative headers, Provided by SafeDK
             */
            override fun shouldInterceptRequest(
                view: WebView?, webResourceRequest: WebResourceRequest?
            ): WebResourceResponse? {
                // The default response from super is handed to the hook, which may return it
                // unchanged or with headers added.
                return CreativeInfoManager.onWebViewResponseWithHeaders("com.appnext",view, webResourceRequest, super.shouldInterceptRequest(view, webResourceRequest))
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?,
            ): Boolean {
                val shouldOverrideUrlLoading = super.shouldOverrideUrlLoading(view, url)
                BrandSafetyUtils.onShouldOverrideUrlLoading("com.appnext",view, url, shouldOverrideUrlLoading)
                return shouldOverrideUrlLoading
            }
        }
    }

    /**
     * Client for the hidden redirect view. It lets http(s) hops keep loading inside the view, and
     * it hands store, intent and other-scheme URLs to WebAppInterface, cancelling the timeout at
     * each hand-off.
     */
    private fun generateRedirectWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            /**
             * when a new iframe loads add a creative info object for that resource (if exists), Provided by SafeDK
             */
            override fun onLoadResource(
                webView: WebView?,
                url: String?
            ) {
                super.onLoadResource(webView, url)
                CreativeInfoManager.onResourceLoaded("com.appnext",webView, url)
            }

            /**
             * on page finished loading save data on the creativeInfo if available and mark the
             * load as finished, so no data would be added to the creative. Provided by SafeDK
             */
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                BrandSafetyUtils.onWebViewPageFinished("com.appnext",view, url)
            }

            /**
             * marks the time that the load started. Provided by SafeDK
             */
            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)
                BrandSafetyUtils.onWebViewPageStarted("com.appnext",view, url)
            }

            /**
             * when receiving error  cancel creative info (remove from cache) Provided by SafeDK
             */
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                BrandSafetyUtils.onWebViewReceivedError("com.appnext",view, request, error)
                super.onReceivedError(view, request, error)
                AppLogger.e("WebViewError", error?.description.toString())
                try {
                    // Without an initialized SDK there is no config to read, so the error is only
                    // logged.
                    if (!AppnextSDK.getInstance().isInitialized()) {
                        AppLogger.e("Appnext", "SDK not Initilized generateRedirectWebViewClient")
                        return
                    }
                    val appDetailsShared = AppnextSDK.getInstance().sdkRepository
                        .getSuggestedAppsConfigSharedData()
                    // When app protection is on in the config, a load error ends the redirect
                    // chase early and opens the store page for currentAppPackageName instead of
                    // waiting for the timeout.
                    if (appDetailsShared.configUrlAppProtection) {
                        cancelRedirectionTimer()
                        val marketUrl = "market://details?id=$currentAppPackageName"
                        WebAppInterface.openPlayStore(marketUrl, context)
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }


            /**
             * Enhances the original request with creative headers, Provided by SafeDK
             */
            override fun shouldInterceptRequest(
                view: WebView?, webResourceRequest: WebResourceRequest?
            ): WebResourceResponse? {
                return CreativeInfoManager.onWebViewResponseWithHeaders("com.appnext",view, webResourceRequest, super.shouldInterceptRequest(view, webResourceRequest))
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Any throwable inside the block gives false, so the hidden view keeps loading the
                // URL itself.
                val shouldOverrideUrlLoading = run {
                    try {
                        val url = request?.url.toString()
                        // about:blank is left to load normally and neither cancels nor restarts
                        // the timer.
                        if (url.contains("about:blank")) return@run false
                        if (currentCampaignGoal == CAMPAIGN_GOAL_NEW) {
                            if (url.startsWith("https://play.google.com/store/apps/") || url.startsWith(
                                    "market://"
                                )
                            ) {
                                cancelRedirectionTimer()
                                WebAppInterface.openPlayStore(url, context)
                                return@run false
                            }
                        }
                        handleWebViewRedirection(url, view, context)
                    } catch (t: Throwable) {
                        AppLogger.e("CustomWebView", t.localizedMessage)
                        false
                    }
                }
                BrandSafetyUtils.onShouldOverrideUrlLoading("com.appnext", view, request, shouldOverrideUrlLoading)
                return shouldOverrideUrlLoading
            }
        }
    }

    /**
     * Returns false for http and https, after loading the URL again in the same view, so the chase
     * goes on and the timer keeps running. It returns true for any other scheme once the URL has
     * been handed to an intent or browser and the timer cancelled.
     */
    private fun handleWebViewRedirection(
        url: String,
        view: WebView?,
        context: Context
    ): Boolean {
        AppLogger.i("CustomWebView", "url = $url")
        if (url.startsWith("http://") || url.startsWith("https://")) {
            view?.loadUrl(url)
            return false
        } else if (url.startsWith("intent://")) {
            WebAppInterface.openIntentUrl(url, context)
        } else {
            WebAppInterface.openBrowser(url, context)
        }
        cancelRedirectionTimer()
        return true
    }

    /**
     * Arrays whose length is not exactly eight are ignored, and the old radii and path are kept.
     */
    private fun setCornerRadii(radii: FloatArray) {
        if (radii.size == 8) {
            cornerRadius = radii
            updatePath()
            invalidate()
        }
    }

    /**
     * Starts two collectors on viewScope. A failure while launching them is reported and logged,
     * and it does not stop init.
     */
    private fun setObservers(webAppInterface: WebAppInterface) {
        try {
            viewScope.launch {
                webAppInterface.openInWebViewCalledSharedFlow.collect {
                    // Only emissions whose first value is true start a redirect chase; false
                    // emissions are ignored.
                    if (it.first) {
                        currentAppUrl = it.second.url
                        currentCampaignGoal = it.second.campaignGoal
                        currentAppPackageName = it.second.packageName
                        AppLogger.i("CustomWebView", "first url - $currentAppUrl")
                        val hiddenWebView = findViewById<WebView>(R.id.hidden_webView)
                        // setupWebView turns on file and universal file access, and the block
                        // below turns file and content access off again for the hidden view,
                        // because it loads remote ad URLs.
                        setupWebView(hiddenWebView)
                        // Set after setupWebView, which installs a client of its own.
                        hiddenWebView.webViewClient = generateRedirectWebViewClient()
                        hiddenWebView.settings.apply {
                            allowFileAccess = false
                            allowContentAccess = false
                            allowFileAccessFromFileURLs = false
                            allowUniversalAccessFromFileURLs = false
                        }
                        hiddenWebView.loadUrl(currentAppUrl)
                        // Starts after loadUrl, and it replaces any timer left from an earlier
                        // chase.
                        startRedirectionTimeoutTimer()
                    }
                }
            }
            viewScope.launch {
                webAppInterface.loadSuccessSharedFlow.collect {
                    AppLogger.i("WEB_VERSION_PATH", "loadSuccess = $it")
                    successMonitor = it
                    if (it) {
                        // Marks the bundle that fireUrl chose as the last working version.
                        zipVersionManager.lastWorkingZipVersion = loadedVersion
                        // evaluateJavascript returns the result JSON-encoded, so a string comes
                        // back in quotes and the quotes are trimmed. For example, "\"2.3.1\""
                        // becomes 2.3.1, which ends in a digit and is stored; a result of null
                        // fails the pattern and is dropped.
                        webView.evaluateJavascript("javascript: getReactAppVersion()") { version ->
                            if (version.isNotEmpty()) {
                                val formattedVersion  = version.trim('"')
                                val pattern: Pattern = Pattern.compile(".*\\d$")
                                val isVersionFormat: Boolean = pattern.matcher(formattedVersion).matches()
                                if (isVersionFormat) {
                                    AppLogger.i("WEB_VERSION_PATH", "getReactAppVersion = $version")
                                    zipVersionManager.htmlReturnVersion = formattedVersion
                                }
                            }
                        }
                    } else {
                        // A failed load is reported with the last recorded error description,
                        // which may be empty.
                        AnalyticsManager.reportEvent(context, "ad_webview_rendering_failure",webViewLoadingError, AnalyticsEventType.action.toString(), null, ModuleType.Suggested_Apps_Wider.toString(),null, AdUnitType.SuggestedApps.AUID)
                    }
                }
            }
        } catch (t: Throwable) {
            viewScope.launch(Dispatchers.IO) {
                sendReport(
                    error = CrashReport(
                        message = t.message.toString(),
                        methodName = "setObservers"
                    )
                )
            }
            AppLogger.e("CustomWebView", t.localizedMessage)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(webView: WebView) {
        webView.settings.javaScriptEnabled = true
        webView.settings.apply {
            loadWithOverviewMode = true
            useWideViewPort = true
            domStorageEnabled = true
            setAllowContentAccess(true)
            allowFileAccess = true
            textZoom = 100
            minimumFontSize = 1
            minimumLogicalFontSize = 1
            allowUniversalAccessFromFileURLs = true
        }
        webView.webViewClient = object : WebViewClient() {
            private fun handleMarketUrl(view: WebView, url: String) {
                try {
                    // Extract package name from market URL
                    val packageName = url.substringAfter("id=", "").substringBefore("&")

                    // Launch the app if installed, else open the market URL
                    var marketIntent = view.context.packageManager.getLaunchIntentForPackage(packageName)
                    // A null launch intent means the package is not installed, so the market URL
                    // itself is opened with ACTION_VIEW.
                    if (marketIntent == null) {
                        marketIntent =
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(url)
                            )
                    }
                    BrandSafetyUtils.detectAdClick(marketIntent,"com.appnext")
                    view.context.startActivity(marketIntent)

                } catch (e: Exception) {
                }
            }
            /**
             * when a new iframe loads add a creative info object for that resource (if exists), Provided by SafeDK
             */
            override fun onLoadResource(
                webView: WebView?,
                url: String?
            ) {
                super.onLoadResource(webView, url)
                CreativeInfoManager.onResourceLoaded("com.appnext",webView, url)
            }

            /**
             * on page finished loading save data on the creativeInfo if available and mark the
             * load as finished, so no data would be added to the creative. Provided by SafeDK
             */
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                BrandSafetyUtils.onWebViewPageFinished("com.appnext",view, url)
            }

            /**
             * marks the time that the load started. Provided by SafeDK
             */
            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)
                BrandSafetyUtils.onWebViewPageStarted("com.appnext",view, url)
            }

            /**
             * when receiving error  cancel creative info (remove from cache) Provided by SafeDK
             */
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                BrandSafetyUtils.onWebViewReceivedError("com.appnext",view, errorCode, description, failingUrl)
                webViewLoadingError = description.toString()
            }

            /**
             * Enhances the original request with creative headers, Provided by SafeDK
             */
            override fun shouldInterceptRequest(
                view: WebView?, webResourceRequest: WebResourceRequest?
            ): WebResourceResponse? {
                return CreativeInfoManager.onWebViewResponseWithHeaders("com.appnext",view, webResourceRequest, super.shouldInterceptRequest(view, webResourceRequest))
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val shouldOverrideUrlLoading = run {
                    val url = request.url.toString()
                    // Handle market:// URLs
                    if (url.startsWith("market://")) {
                        handleMarketUrl(view, url)
                        return@run true
                    }
                    // Handle HTTPS URLs
                    else if (url.startsWith("https://")) {
                        openUrlInBrowser(context, url)
                        return@run true
                    }
                    // Let other URLs proceed normally
                    return@run false
                }
                BrandSafetyUtils.onShouldOverrideUrlLoading("com.appnext", view, request, shouldOverrideUrlLoading)
                return shouldOverrideUrlLoading
            }

            // Same routing for the String overload that older platform versions call.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                val shouldOverrideUrlLoading = run {
                    // Handle market:// URLs
                    if (url.startsWith("market://")) {
                        handleMarketUrl(view, url)
                        return@run true
                    }
                    // Handle HTTPS URLs
                    else if (url.startsWith("https://")) {
                        openUrlInBrowser(context, url)
                        return@run true
                    }
                    // Let other URLs proceed normally
                    return@run false
                }
                BrandSafetyUtils.onShouldOverrideUrlLoading("com.appnext", view, url, shouldOverrideUrlLoading)
                return shouldOverrideUrlLoading
            }
        }
    }

    /**
     * After 2000 ms with no success reported, it sets the last working version back as the
     * downloaded version and calls fireUrl again, which then loads that version or the asset page.
     */
    private fun startMonitoringSuccess() {
        postDelayed({
            if (!successMonitor) {
                val lastWorkingZipVersion = zipVersionManager.lastWorkingZipVersion
                AppLogger.i("WEB_VERSION_PATH", "falling back to last working version $lastWorkingZipVersion")
                zipVersionManager.lastDownloadedZipVersion = lastWorkingZipVersion
                loadedVersion = lastWorkingZipVersion
                fireUrl(false)
            }
        }, 2000)
    }

    /**
     * The timeout length comes from the config. onTick is empty, so only onFinish matters: if
     * nothing cancels the timer first, it opens the store page for the current package.
     */
    private fun startRedirectionTimeoutTimer() {
        try {
            cancelRedirectionTimer()
            val timeOutTime = AppnextSDK.getInstance()
                .sdkRepository.getSuggestedAppsConfigSharedData().configWebViewTimeout
            redirectionTimeoutTimer = object : CountDownTimer(timeOutTime, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                }

                // Redirection took too long, fall back to the store page of the current app
                override fun onFinish() {
                    WebAppInterface.openPlayStore(
                        "market://details?id=$currentAppPackageName",
                        this@CustomWebView.context
                    )
                }
            }.start()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Uses the current size, so before the first layout the rectangle is 0×0. onSizeChanged calls
     * this again once real dimensions are known.
     */
    private fun updatePath() {
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        path.reset()
        path.addRoundRect(rect, cornerRadius, Path.Direction.CW)
    }

    /**
     * Tears down only the main web view. After destroy() it must not be used again, including by
     * startLoadingUrl.
     */
    fun destroyWebView() {
        webView.stopLoading()
        webView.clearHistory()
        webView.clearCache(true)
        webView.loadUrl("about:blank")
        webView.removeAllViews()
        webView.destroy()
    }

    /**
     * Reports every touch to the touch-detection hook, then dispatches normally and returns that
     * result unchanged.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        DetectTouchUtils.viewOnTouch("com.appnext",this, ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Read again from the repository on every access, using the current adUnitType and
     * placementId.
     */
    val installedPackages: String get() {
        return AppnextSDK.getInstance().sdkRepository
            .getFilteredApps(adUnitType, placementId)
    }

    /**
     * Like installedPackages, this is fetched on every read for the current adUnitType and
     * placementId.
     */
    val originalJson: String get() {
        return AppnextSDK.getInstance().sdkRepository.getAppsNew(adUnitType, placementId)
    }

    val isSmartBanner: Boolean get() {
        return smartBanner
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels the collectors and any pending crash reports. Nothing relaunches them if the
        // view is attached again.
        job.cancel()
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.apply {
            // Clips to the rounded path, so the fill below covers only the rounded area.
            clipPath(path)
        }
        // Fill the clipped area with the paint color
        canvas?.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val desiredWidth  = MeasureSpec.getSize(widthMeasureSpec)
        val desiredHeight = MeasureSpec.getSize(heightMeasureSpec)
        // Takes the spec sizes whatever the mode, so with an UNSPECIFIED spec the size can be 0.
        setMeasuredDimension(desiredWidth, desiredHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Keeps the clip path in step with the new size.
        updatePath()
    }

    /**
     * Opens a URL in the default browser, or in another available browser if there is none
     * @param context Application context
     * @param url URL to open
     */
    fun openUrlInBrowser(context: Context, url: String) {
        try {
            // One ACTION_VIEW intent serves both to find browsers and to launch one.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            val defaultBrowserInfo = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            val browserPackages = context.packageManager.queryIntentActivities(intent, 0).map { it.activityInfo.packageName }

            // The default is used only when it is one of the listed handlers. When no default is
            // set, resolveActivity usually returns the system chooser, whose package is not in the
            // list, so the code falls through to the pick below.
            if (defaultBrowserInfo != null &&
                browserPackages.contains(defaultBrowserInfo.activityInfo.packageName)) {
                AppLogger.d("OMRI", "Default browser found: ${defaultBrowserInfo.activityInfo.packageName}")
                intent.setPackage(defaultBrowserInfo.activityInfo.packageName)
                BrandSafetyUtils.detectAdClick(intent,"com.appnext")
                context.startActivity(intent)
                return
            }

            if (browserPackages.isEmpty()) {
                AppLogger.d("OMRI", "No browser available")
                return
            }
            // Prefers one fixed browser package when it is installed, and otherwise uses the first
            // handler the query returned.
            val browserToUse = if (browserPackages.contains("com.android.chrome")) {
                "com.android.chrome"
            } else {
                browserPackages.first()
            }
            AppLogger.d("OMRI", "No default browser, using: $browserToUse")
            intent.setPackage(browserToUse)
            BrandSafetyUtils.detectAdClick(intent,"com.appnext")
            context.startActivity(intent)
        } catch (t: Throwable) {
            AppLogger.e("openUrlInBrowser", "CRASH = ${t.message}")
        }
    }

    /**
     * Public entry point for loading the ad page; init must have assigned webView first.
     */
    fun startLoadingUrl() {
        fireUrl(false)
    }

    companion object {
        /**
         * Matched against the campaign goal from the open-in-webview flow to decide whether store
         * links skip redirect handling.
         */
        private const val CAMPAIGN_GOAL_NEW = "new"
        private const val CAMPAIGN_GOAL_EXISTING = "existing"
    }
}
