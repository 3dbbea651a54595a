package com.appnext.nexdk.data.network

import com.appnext.nexdk.data.network.adunits.suggestedappswider.models.UpdateInfo
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

interface AppNextAPI {
    /** Fires a GET at the given URL, as the web page asks. */
    @GET
    suspend fun get(@Url url: String): Response<ResponseBody>

    /** The web bundle on offer. */
    @GET("sdk/update-info")
    suspend fun getUpdateInfo(): UpdateInfo
}
