package com.appnext.nexdk.analytics.cache.roomentity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One analytics event waiting to be sent. */
@Entity(tableName = "analytics_events")
data class AnalyticsEvent(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val eventId: String,
    val timestamp: Long,
    val answer: String,
    val action: String,
    val gaid: String,
    val moduleType: String,
    val extraData: String,
    val failureReason: String,
    val eventCounter: Int,
    val appPackageNameInstall: String,
    val sdkVersion: String,
    val zipVersion: String,
    val layoutId: String,
    val placementId: String,
    val auid: String,
)
