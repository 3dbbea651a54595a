/*
 * Loads ads for a placement and ad unit on a background coroutine scope, filters the returned
 * apps, stores the results in the SDK repository, and reports the outcome to the caller's
 * callbacks on the main thread. Both loadByAdUnit and getECPM hand off to handleAdUnit. It checks
 * SDK initialization and network, builds the ad model for the unit type, fetches through the
 * repository, then saves config, apps, postback and params before filtering with getFilteredAds.
 * getNextApp picks which filtered app to report using a cached index. Most failures end in an
 * error callback, and each caught error sends a CrashReport.
 */
package com.appnext.nexdk.adapter

import android.content.Context
import android.util.Log
import com.appnext.adunits.banner.BannerAdModel
import com.appnext.adunits.banner.LoadFinished
import com.appnext.adunits.nativeads.NativeAdModel
import com.appnext.core.Ad
import com.appnext.core.AppnextError
import com.appnext.core.UserCallbacks
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.nexdk.callbacks.AdLoadErrorCallbacks
import com.appnext.nexdk.callbacks.InternalEcpmCallback
import com.appnext.nexdk.data.network.adunits.suggestedappswider.models.AppsConfigHolder
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import com.appnext.nexdk.domain.model.AdUnitType
import com.appnext.nexdk.domain.model.AppnextNativeApp
import com.appnext.nexdk.domain.model.LightApp
import com.appnext.nexdk.domain.usercases.FilterAppsUseCase
import com.appnext.nexdk.domain.usercases.FilterNativeAppsUseCase
import com.appnext.nexdk.utils.AppNextApiParamsProvider
import com.appnext.nexdk.utils.convertToECPM
import com.appnext.nexdk.utils.isNetworkAvailable
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderAdModel
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderDataContainerImpl
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderLoaderCallbacks
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderView
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * NexDKAdapter loads ads by ad unit and filters the returned apps.
 */

class NexDKAdapter {

    companion object {
        /**
         * Shared IO scope for every load and report coroutine started here; the SupervisorJob
         * keeps one failing coroutine from cancelling the others running on it.
         */
        private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        private fun generateAppnextError (msg : String) : AppnextError {
            return AppnextError(msg)
        }

        /**
         * Reads the apps stored for this unit and placement and runs FilterAppsUseCase, which
         * returns a pair: the kept apps and a second list. It saves the second list's package
         * names as JSON and sends an event for their non-blank banner ids in the background. It
         * returns an empty list when the SDK is not initialized or anything throws. handleAdUnit
         * calls it only after saveApps, so getAppsLight sees the apps just fetched.
         */
        private fun getFilteredAds (context: Context, adUnit: AdUnitType, placementId: String) : List<LightApp> {
            var filteredApps : List<LightApp> = listOf()
            try {
                if(!AppnextSDK.instance.isInitialized) {
                    AppLogger.e("Appnext", "SDK not Initilized getFilteredAds")
                    return filteredApps
                }
                val result = FilterAppsUseCase(AppnextSDK.instance.sdkRepository.getAppsLight(adUnit,placementId), context).execute()
                filteredApps = result.first
                val ids = result.second
                val gson = Gson()
                val idsFiltered = ids.map {
                    it.androidPackage
                }
                // Gson writes the package names as a JSON array; for example, packages a and b
                // become ["a","b"].
                val idsString = gson.toJson(idsFiltered)
                AppnextSDK.instance.sdkRepository.saveFilteredApps(idsString,adUnit,placementId)
                // The event is sent on the shared scope, so the filtered list returns without
                // waiting for the network call. Initialization is checked again inside because the
                // coroutine runs later.
                scope.launch(Dispatchers.IO){
                    try {
                        if(AppnextSDK.instance.isInitialized == false){
                            AppLogger.e("Appnext","SDK not Initilized getFilteredAds")
                            return@launch
                        }
                        // takeIf turns null or blank ids into null and mapNotNull drops them; for
                        // example, ids "x", "" and null leave just ["x"].
                        AppnextSDK.instance.sdkRepository.sendBnsEvent(AppNextApiParamsProvider.getGaid(context),
                            ids.mapNotNull { it.bannerId.takeIf{ it.isNullOrBlank() == false } })
                    } catch (e: Throwable) {
                        val report = CrashReport(
                            methodName = "NexDKAdapter_getFilteredAds", message = e.message.toString())
                        report.sendReport()
                    }
                }
            } catch (e: Throwable) {
                // Any error discards the result, even one thrown after filtering succeeded.
                // handleAdUnit then sees an empty list and reports "No Ads".
                filteredApps = listOf()
                // The crash report is sent from a background coroutine, so the caller gets its
                // empty list at once.
                GlobalScope.launch(Dispatchers.IO){
                    val report = CrashReport(
                        methodName = "NexDKAdapter_getFilteredAds", message = e.message.toString())
                    report.sendReport()
                }

            }
            return  filteredApps
        }

        /**
         * The web cache entry keyed "<placementID>_<aUID>" holds an index. A missing or
         * non-numeric value gives 0, and an index at or past the end falls back to 0. With three
         * apps, a cached "1" picks the second app and a cached "5" picks the first. The list must
         * not be empty; handleAdUnit returns before this point when filtering left nothing.
         */
        private fun getNextApp(filteredApps: List<LightApp>, ad: Ad): LightApp {
            val lastUsed = AppnextSDK.instance.sdkRepository.getWebCache("${ad.placementID}_${ad.aUID}")?.toIntOrNull() ?:0
            val app = filteredApps[if (lastUsed < filteredApps.size) lastUsed else 0]
            return app
        }

        /**
         * Returns right away and does all work on the shared scope. Every outcome is delivered on
         * Dispatchers.Main. A callbacks object gets only the calls whose interface it implements,
         * and internalEcpmCallback gets onSuccess with the chosen app or onFail with the error.
         */
        private fun handleAdUnit(callbacks: UserCallbacks? = null,
                                 placementId: String,
                                 context: Context,
                                 postback: String = "",
                                 adUnit: AdUnitType,
                                 loadFinished: LoadFinished? = null,
                                 internalEcpmCallback: InternalEcpmCallback? = null,
                                 category : String = "",
                                 lockCat : String = "",
                                 sp : String = "",
                                 sk : String = ""
        ) {
            // When the SDK is not initialized, this returns before launching anything, so no
            // callback of any kind fires.
            if(AppnextSDK.instance.isInitialized == false){
                AppLogger.e("Appnext","SDK not Initilized handleAdUnit")
                return
            }
            AppLogger.logTimerEvent("handleAdUnit")
            scope.launch {
                try {
                    // Without a network both kinds of callback get "Connection Error" and no fetch
                    // is attempted.
                    if (!context.isNetworkAvailable()) {
                        withContext(Dispatchers.Main) {
                            try {
                                if (callbacks is AdLoadErrorCallbacks) {
                                    callbacks.onAdsLoadedError(generateAppnextError("Connection Error"))
                                }
                                internalEcpmCallback?.onFail(generateAppnextError("Connection Error"))
                            }catch (e: Throwable) {
                                val report = CrashReport(
                                    methodName = "NexDKAdapter_handleSuggestedAppsAdUnit", message = e.message.toString())
                                report.sendReport()
                            }
                        }
                        return@launch
                    }
                    AppLogger.logTimerEvent("before getConfig")
                    // Initialization is checked again once inside the coroutine; on failure the
                    // coroutine ends without any callback.
                    if(AppnextSDK.instance.isInitialized == false){
                        AppLogger.e("Appnext","SDK not Initilized handleAdUnit2")
                        return@launch
                    }
                    AppLogger.logTimerEvent("after getConfig")
                    val ad : Ad
                    //build modelAd object
                    ad = when (adUnit) {
                        AdUnitType.SuggestedApps -> {
                            // Only SuggestedApps also records the placement on
                            // AppnextSuggestedAppsWiderView; None builds the same model without
                            // doing so.
                            AppnextSuggestedAppsWiderView.setPlacementId(placementId)
                            AppnextSuggestedAppsWiderAdModel(placementId, adUnit)
                        }
                        AdUnitType.MediumRectangle,
                        AdUnitType.SmallBanner, AdUnitType.LargeBanner -> {
                            // All three banner sizes share BannerAdModel. Only the banner and
                            // native models receive category, lockCat, sp and sk.
                            BannerAdModel(placementId, adUnit,category,lockCat,sp,sk)
                        }
                        AdUnitType.NativeAds -> {
                            NativeAdModel(placementId, adUnit,category,lockCat,sp,sk)
                        }
                        AdUnitType.None -> {
                            AppnextSuggestedAppsWiderAdModel(placementId, adUnit)
                        }
                    }

                    // The result carries either errorObject or successObject, and isFromNetwork
                    // tells a fresh response from a stored one.
                    val result  = AppnextSDK.instance.sdkRepository.fetchApps(ad)
                    AppLogger.logTimerEvent("after fetchApps")
                    // A non-null errorObject always ends the load. If its error text is null, the
                    // let block is skipped and no callback fires.
                    if(result.errorObject != null){
                        withContext(Dispatchers.Main) {
                            try {
                                result.errorObject?.error?.let { error ->
                                    if (callbacks is AdLoadErrorCallbacks) {
                                        callbacks.onAdsLoadedError(generateAppnextError(error))
                                    }
                                    internalEcpmCallback?.onFail(generateAppnextError(error))
                                }
                            }catch (e: Throwable) {
                                val report = CrashReport(
                                    methodName = "NexDKAdapter_handleSuggestedAppsAdUnit", message = e.message.toString())
                                report.sendReport()
                            }
                        }
                        return@launch
                    }

                    // Get data and filter using Usecase
                    val data   = result.successObject
                    // true if data not empty
                    var dataFetched = data?.isNotEmpty() ?: false
                    // A null or empty response goes to the else branch below and reports "No Ads".
                    if (dataFetched)
                    {
                        // The full response JSON is parsed only to pull out the config; the raw
                        // string is stored separately by saveApps. A parse failure is caught by
                        // the outer catch and reported as "Internal error".
                        val configHolder = Gson().fromJson(data,
                            AppsConfigHolder::class.java)
                        AppnextSDK.instance.sdkRepository.saveConfigData(configHolder.config)
                        AppnextSDK.instance.sdkRepository.saveApps(data,adUnit,placementId)
                        AppLogger.logTimerEvent("after saveApps")
                        // Filtering reads the apps back from the repository, so it must come after
                        // saveApps.
                        val filteredApps = getFilteredAds(context, adUnit, placementId)
                        AppLogger.logTimerEvent("after filtered apps")
                        // If filtering removed every app, the load fails with "No Ads" even though
                        // the fetch succeeded.
                        if(filteredApps.size == 0) {
                            //show load error callback
                            withContext(Dispatchers.Main) {
                                try {
                                    if (callbacks is AdLoadErrorCallbacks) {
                                        callbacks.onAdsLoadedError(generateAppnextError("No Ads"))
                                    }
                                    internalEcpmCallback?.onFail(generateAppnextError("No Ads"))
                                }catch (e: Throwable) {
                                    val report = CrashReport(
                                        methodName = "NexDKAdapter_handleSuggestedAppsAdUnit", message = e.message.toString())
                                    report.sendReport()
                                }
                            }
                            return@launch
                        }
                        // when get data successfully, save the postback for later usage
                        if (postback.isNotEmpty())
                        {
                            AppnextSDK.instance.sdkRepository.savePostback(postback, adUnit,placementId)
                        }
                        else{
                            AppnextSDK.instance.sdkRepository.clearPostBack(adUnit,placementId)
                        }
                        // Params follow the same save-or-clear rule, stored as the model's
                        // signature.
                        if (ad.containsParams()) {
                            AppnextSDK.instance.sdkRepository.saveParams(ad.signature(), adUnit,placementId)
                        } else {
                            AppnextSDK.instance.sdkRepository.clearParams(adUnit,placementId)
                        }
                        // save a network response for future usage
                        if (result.isFromNetwork())
                            AppnextSDK.instance.sdkRepository.saveCurrentResponse(ad, data)
                        // Callback Apps loaded successfully to UI

                        loadFinished?.onLoadFinished()
                        // loadFinished is called just before this on the IO thread, ahead of the
                        // main-thread callbacks.
                        withContext(Dispatchers.Main) {
                            when (adUnit) {
                                AdUnitType.SuggestedApps -> {
                                    // Suggested-apps loader callbacks receive a data container
                                    // holding the chosen app's eCPM. Any exception while building
                                    // it becomes "Internal error" on the same callbacks, and a
                                    // crash report is sent.
                                    if (callbacks is AppnextSuggestedAppsWiderLoaderCallbacks) {
                                        try {
                                            val app = getNextApp(filteredApps, ad)
                                            val ecpm = app.convertToECPM()
                                            Log.d("SDKRepo", "Using app ${app.androidPackage} with eCPM = $ecpm")
                                            callbacks.onAdsLoadedSuccessfully(
                                                AppnextSuggestedAppsWiderDataContainerImpl(
                                                    ecpm
                                                )
                                            )
                                        } catch (e: Exception) {
                                            callbacks.onAdsLoadedError(generateAppnextError("Internal error"))
                                            val report = CrashReport(
                                                methodName = "NexDKAdapter_handleSuggestedAppsAdUnit", message = e.message?:"Unknown error")
                                            report.sendReport()
                                        }
                                    } else {
                                        // Other callback types get a success call with no
                                        // arguments, and the internal eCPM callback gets the
                                        // chosen app itself.
                                        if (callbacks is AdCallbacks) {
                                            callbacks.onAdsLoadedSuccessfully()
                                        }
                                        val app = getNextApp(filteredApps, ad)
                                        internalEcpmCallback?.onSuccess(app)
                                    }
                                }
                                else -> {
                                    if (callbacks is AdCallbacks) {
                                        callbacks.onAdsLoadedSuccessfully()
                                    }
                                    val app = getNextApp(filteredApps, ad)
                                    internalEcpmCallback?.onSuccess(app)
                                }
                            }
                        }
                    } else
                    {
                        // This branch handles a null or empty response body and uses the same "No
                        // Ads" path as the empty filter result.
                        withContext(Dispatchers.Main) {
                            try {
                                if (callbacks is AdLoadErrorCallbacks) {
                                    callbacks.onAdsLoadedError(generateAppnextError("No Ads"))
                                }
                                internalEcpmCallback?.onFail(generateAppnextError("No Ads"))
                            }catch (e: Throwable) {
                                val report = CrashReport(
                                    methodName = "NexDKAdapter_handleSuggestedAppsAdUnit", message = e.message.toString())
                                report.sendReport()
                            }
                        }
                    }
                } catch (e: Throwable) {
                    // Catches anything not handled above inside the coroutine, including fetch,
                    // parse and repository errors.
                    val report = CrashReport(
                        methodName = "handleSuggestedAppsAdUnit", message = e.message.toString())
                    report.sendReport()
                    // A failed fetch or parse still ends the load for the caller.
                    withContext(Dispatchers.Main) {
                        if (callbacks is AdLoadErrorCallbacks) {
                            callbacks.onAdsLoadedError(generateAppnextError("Internal error"))
                        }
                        internalEcpmCallback?.onFail(generateAppnextError("Internal error"))
                    }
                }
            }
        }

        /**
         * Filters stored native apps the same way getFilteredAds filters light apps. It does not
         * save the ids or send an event. An uninitialized SDK or any error gives an empty list.
         */
        fun getNativeFilteredAds(context: Context, adUnit: AdUnitType, placementId: String) : List<AppnextNativeApp> {
            var filteredApps : List<AppnextNativeApp> = listOf()
            try {
                if(AppnextSDK.instance.isInitialized == false){
                    AppLogger.e("Appnext","SDK not Initilized getFilteredAds")
                    return filteredApps
                }
                val result = FilterNativeAppsUseCase(AppnextSDK.instance.sdkRepository.getNativeApp(adUnit,placementId), context).execute()
                filteredApps = result.first
                val ids = result.second
            } catch (e: Throwable) {
                // The only call that can throw is the use case, which runs before filteredApps is
                // assigned, so an error leaves the list empty.
                GlobalScope.launch(Dispatchers.IO){
                    val report = CrashReport(
                        methodName = "NexDKAdapter_getFilteredAds", message = e.message.toString())
                    report.sendReport()
                }

            }
            return  filteredApps
        }

        /**
         * Requests a load whose only result goes to internalEcpmCallback. No user callbacks or
         * loadFinished are passed. The postback defaults to empty, so a successful load here
         * clears any stored postback for this unit and placement. The catch covers only the
         * synchronous call, because handleAdUnit handles errors inside its coroutine.
         */
        internal fun getECPM(context: Context,
                    placementId: String,
                    adUnit: AdUnitType = AdUnitType.None,
                    internalEcpmCallback: InternalEcpmCallback?,
                    category : String = "",
                    lockCat : String = "",
                    sp : String = "",
                    sk : String = ""
        )  {
            try {
                handleAdUnit(
                    placementId = placementId,
                    context = context,
                    adUnit = adUnit,
                    internalEcpmCallback = internalEcpmCallback
                    ,category = category,lockCat = lockCat,sp = sp,sk = sk)
            }catch (e: Throwable) {
                AppLogger.d("EX","getECPM")
            }
        }

        /**
         * When the SDK is not initialized, error callbacks get "SDK not init" synchronously.
         * Loading goes ahead only when callbacks implement AdLoadErrorCallbacks; otherwise the
         * method returns without loading, without a callback and without calling loadFinished.
         */
        internal fun loadByAdUnit(context: Context,
                         placementId: String = "",
                         postback: String = "",
                         callbacks : UserCallbacks? = null,
                         adUnit : AdUnitType = AdUnitType.None,
                         loadFinished: LoadFinished?,
                         category : String = "",
                         lockCat : String = "",
                         sp : String = "",
                         sk : String = ""
        )  {
            if(AppnextSDK.instance.isInitialized == false){
                if (callbacks is AdLoadErrorCallbacks) {
                    callbacks.onAdsLoadedError(AppnextError("SDK not init"))
                }
                AppLogger.e("Appnext","SDK not Initilized loadByAdUnit")
                return
            }
            if (callbacks is AdLoadErrorCallbacks) {
                try {
                    handleAdUnit(
                        callbacks = callbacks, placementId = placementId, context = context, adUnit = adUnit,
                        postback = postback,loadFinished = loadFinished
                        ,category = category,lockCat = lockCat,sp = sp,sk = sk)
                }catch (e: Throwable) {
                    // A synchronous failure from handleAdUnit is only reported, on the shared
                    // scope; the caller is not sent an error callback for it.
                    scope.launch {
                        val report = CrashReport(
                            methodName = "NexDKAdapter_loadByAdUnit", message = e.localizedMessage.toString())
                        report.sendReport()
                    }
                }
            }
        }
    }
}
