package com.appnext.nexdk.analytics.managers.impl

import android.content.Context
import com.appnext.nexdk.analytics.managers.interfaces.IAnalyticsManager
import com.appnext.nexdk.analytics.models.AnalyticsEventType

/** Where the SDK reports its events: they are stored, then sent (RoomAnalyticsManager). */
object AnalyticsManager {
    private val manager: IAnalyticsManager = RoomAnalyticsManager()

    /** clickID is the action when given, else the event type; adUnit is the module. */
    fun reportEvent(
        context: Context,
        label: String,
        value: String = "",
        eventType: String = AnalyticsEventType.action.toString(),
        clickID: String? = null,
        adUnit: String? = null,
        layoutId: String? = null,
        auid: String = "",
    ) {
        manager.logEvent(
            context = context,
            eventId = label,
            answer = value,
            action = clickID ?: eventType,
            layoutId = layoutId ?: "",
            failureReason = "",
            moduleType = adUnit ?: "",
            appPackageNameInstall = "",
            auid = auid,
        )
    }
}
