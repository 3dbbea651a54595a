package com.appnext.nexdk.data.repository

import android.content.Context
import com.appnext.core.Ad
import com.appnext.nexdk.analytics.api.AppNextAnalyticsAPI
import com.appnext.nexdk.analytics.cache.roomentity.AnalyticsEvent
import com.appnext.nexdk.data.network.AppNextAPI
import com.appnext.nexdk.data.network.adunits.suggestedappswider.models.SuggestAppsConfigResponse
import com.appnext.nexdk.data.network.adunits.suggestedappswider.models.UpdateInfo
import com.appnext.nexdk.data.network.bns.AdminServiceAPI
import com.appnext.nexdk.domain.model.AdUnitType
import com.appnext.nexdk.domain.model.networkmodels.Result
import com.appnext.nexdk.presentation.ui.jsinterface.WebAppInterface
import com.appnext.nexdk.sharedpref.IDataProvider
import com.appnext.nexdk.utils.converters.impl.AnalyticsResponseConverter

/** The SDK's storage and services in one place. */
class SdkRepository(
    context: Context,
    private val dataProvider: IDataProvider,
    val webAppInterface: WebAppInterface,
    val baseApi: AppNextAPI,
    private val analyticsApi: AppNextAnalyticsAPI,
    val adminServiceApi: AdminServiceAPI,
) {
    /** What the web page keeps between loads. */
    private val webCache = context.getSharedPreferences("SdkWebCache", Context.MODE_PRIVATE)
    private val suggestedAppsConfig = SuggestAppsConfigResponse()
    /** The ad being shown; the ad units that set it are out of this build. */
    private val currentAd: Ad? = null

    fun hasConsent(): Boolean = dataProvider.hasConsent()

    fun setConsent(consent: Boolean): Boolean = dataProvider.setConsent(consent)

    fun getPostback(adUnitType: AdUnitType, placementId: String): String = dataProvider.getPostback(adUnitType, placementId)

    fun getFilteredApps(adUnitType: AdUnitType, placementId: String): String = dataProvider.getFilterAppsNew(adUnitType, placementId)

    fun getAppsNew(adUnitType: AdUnitType, placementId: String): String = dataProvider.getAppsNew(adUnitType, placementId)

    fun setWebCache(key: String, value: String) = webCache.edit().putString(key, value).apply()

    fun getWebCache(key: String): String = webCache.getString(key, "") ?: ""

    suspend fun getUpdateInfo(): UpdateInfo = baseApi.getUpdateInfo()

    fun getSuggestedAppsConfigSharedData(): SuggestAppsConfigResponse = suggestedAppsConfig

    suspend fun sendAnalyticsEvent(event: AnalyticsEvent): Result<Boolean> =
        AnalyticsResponseConverter.convert(analyticsApi.sendEvent(event))

    fun getCurrentAd(): Ad? = currentAd
}
