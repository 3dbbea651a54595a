/*
 * Builds the SDK's collaborators on demand from an Android Context. Three Retrofit service
 * interfaces are created lazily on first request and then reused for the injector's lifetime.
 * Gson, the shared-prefs data source, the web interface and the repository are built anew on every
 * call. getSdkRepository assembles all of these, so each call yields a fresh data source and web
 * interface wired to the same cached APIs.
 */
package com.appnext.nexdk.di

import android.content.Context
import com.appnext.nexdk.analytics.api.AppNextAnalyticsAPI
import com.appnext.nexdk.data.network.AppNextAPI
import com.appnext.nexdk.data.network.RetrofitClient
import com.appnext.nexdk.data.network.bns.AdminServiceAPI
import com.appnext.nexdk.data.repository.SdkRepository
import com.appnext.nexdk.presentation.ui.jsinterface.WebAppInterface
import com.appnext.nexdk.sharedpref.IDataProvider
import com.appnext.nexdk.sharedpref.SharedPrefsSource
import com.google.gson.Gson

class ApplicationInjector(private val context: Context) : IApplicationInjector {

    override fun getBaseApi(): AppNextAPI = baseApi.value

    override fun getAppNextAnalyticsApi(): AppNextAnalyticsAPI = appNextAnalyticsApi.value

    override fun getAdminServiceAPI(): AdminServiceAPI = adminServiceAPI.value

    override fun getGson(): Gson  = Gson()

    override fun getDataSource(): IDataProvider = SharedPrefsSource(context, getGson())

    override fun getWebAppInterface(): WebAppInterface = WebAppInterface(context, baseApi.value)

    override fun getSdkRepository(): SdkRepository = SdkRepository(context, getDataSource(), getWebAppInterface(), baseApi.value, appNextAnalyticsApi.value, adminServiceAPI.value)

    /**
     * Built once on first access, since Kotlin's lazy is synchronized by default. A set system
     * property overrides the default base URL.
     */
    private val baseApi = lazy {
        RetrofitClient().createRetrofitInstance(System.getProperty(BASE_URL_PROPERTY) ?: BASE_URL).create(AppNextAPI::class.java)
    }

    private val appNextAnalyticsApi = lazy {
        RetrofitClient().createRetrofitInstance(System.getProperty(APPNEXT_BASE_URL_PROPERTY) ?: APPNEXT_BASE_URL).create(AppNextAnalyticsAPI::class.java)
    }

    /**
     * Uses the same analytics URL and property as appNextAnalyticsApi but gets its own Retrofit
     * instance rather than sharing that one.
     */
    private val adminServiceAPI = lazy {
        RetrofitClient().createRetrofitInstance(System.getProperty(APPNEXT_BASE_URL_PROPERTY) ?: APPNEXT_BASE_URL).create(AdminServiceAPI::class.java)
    }

    private companion object {
        const val BASE_URL = "https://cdnapi.adsdk.example/"
        const val APPNEXT_BASE_URL = "https://global.adsdk.example"
        /** System properties that, when set, replace the URLs above (a local server for runs and tests). */
        const val BASE_URL_PROPERTY = "appnext.baseUrl"
        const val APPNEXT_BASE_URL_PROPERTY = "appnext.analyticsBaseUrl"
    }
}
