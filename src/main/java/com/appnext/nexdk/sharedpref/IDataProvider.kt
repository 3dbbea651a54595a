package com.appnext.nexdk.sharedpref

import com.appnext.nexdk.domain.model.AdUnitType

interface IDataProvider {
    fun clearForNewSDK()
    fun setEventCounter(counter: Int)
    fun getEventCounter(): Int
    fun setConsent(consent: Boolean): Boolean
    fun hasConsent(): Boolean
    fun clearPostback(adUnitType: AdUnitType, placementId: String)
    fun clearParams(adUnitType: AdUnitType, placementId: String)
    fun saveAppsNew(apps: String, adUnitType: AdUnitType, placementId: String)
    fun savePostback(postback: String, adUnitType: AdUnitType, placementId: String)
    fun saveParams(params: String, adUnitType: AdUnitType, placementId: String)
    fun saveAppsFilterNew(apps: String, adUnitType: AdUnitType, placementId: String)
    fun getAppsNew(adUnitType: AdUnitType, placementId: String): String
    fun getFilterAppsNew(adUnitType: AdUnitType, placementId: String): String
    fun getParams(adUnitType: AdUnitType, placementId: String): String
    fun getPostback(adUnitType: AdUnitType, placementId: String): String
}
