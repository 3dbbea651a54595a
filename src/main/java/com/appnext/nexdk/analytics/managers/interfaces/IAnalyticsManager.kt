package com.appnext.nexdk.analytics.managers.interfaces

import android.content.Context

interface IAnalyticsManager {
    fun logEvent(
        context: Context,
        eventId: String,
        answer: String,
        action: String,
        layoutId: String,
        failureReason: String,
        moduleType: String,
        appPackageNameInstall: String,
        auid: String,
    )
}
