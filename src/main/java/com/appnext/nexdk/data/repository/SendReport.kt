package com.appnext.nexdk.data.repository

import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.utils.converters.impl.CrashReportResponseConverter

/** Posts the report to the report API; a report that cannot be sent is logged and dropped. */
suspend fun sendReport(error: CrashReport) {
    try {
        val result = CrashReportResponseConverter.convert(AppnextSDK.applicationInjector.getAdminServiceAPI().sendReport(error))
        if (!result.isSuccessful) AppLogger.e("sendReport", "report not accepted: ${result.errorObject?.error}")
    } catch (t: Throwable) {
        AppLogger.e("sendReport", "report dropped: ${t.message} ($error)")
    }
}
