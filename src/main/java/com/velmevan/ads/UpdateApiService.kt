package com.velmevan.ads

import retrofit2.http.GET

interface UpdateApiService {
    /** Every app's update entry, keyed by app. */
    @GET("updates.json")
    suspend fun getAllUpdateData(): Map<String, AppUpdateInfo>
}
