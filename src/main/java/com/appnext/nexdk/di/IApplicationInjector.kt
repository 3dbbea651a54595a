package com.appnext.nexdk.di

import com.appnext.nexdk.analytics.api.AppNextAnalyticsAPI
import com.appnext.nexdk.data.network.AppNextAPI
import com.appnext.nexdk.data.network.bns.AdminServiceAPI
import com.appnext.nexdk.data.repository.SdkRepository
import com.appnext.nexdk.presentation.ui.jsinterface.WebAppInterface
import com.appnext.nexdk.sharedpref.IDataProvider
import com.google.gson.Gson

interface IApplicationInjector {
    fun getBaseApi(): AppNextAPI
    fun getAppNextAnalyticsApi(): AppNextAnalyticsAPI
    fun getAdminServiceAPI(): AdminServiceAPI
    fun getGson(): Gson
    fun getDataSource(): IDataProvider
    fun getWebAppInterface(): WebAppInterface
    fun getSdkRepository(): SdkRepository
}
