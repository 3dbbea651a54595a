package com.appnext.nexdk.data.network.bns

import com.appnext.nexdk.data.network.reports.model.CrashReport
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface AdminServiceAPI {
    @POST("sdk/report")
    suspend fun sendReport(@Body report: CrashReport): Response<Void>
}
