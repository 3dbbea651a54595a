package com.appnext.nexdk.analytics.api

import com.appnext.nexdk.analytics.cache.roomentity.AnalyticsEvent
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface AppNextAnalyticsAPI {
    @POST("sdk/analytics")
    suspend fun sendEvent(@Body event: AnalyticsEvent): Response<Void>
}
