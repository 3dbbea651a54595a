/*
 * Runs the update sequence in the background. Checker decides whether to update, WebAppDownload
 * fetches and extracts the zip, and ZipVersionManager then records the new version. checkAndUpdate
 * returns at once because the work runs in a GlobalScope coroutine on the IO dispatcher. The
 * private scope is used only to send crash reports.
 */
package com.appnext.nexdk.update

import android.content.Context
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.analytics.managers.impl.AnalyticsManager
import com.appnext.nexdk.analytics.models.AnalyticsEventType
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class UpdateManager(private val context: Context) {
    private val checker = Checker(context)
    /**
     * SupervisorJob keeps one failed report coroutine from cancelling the others launched in this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val webAppDownloader = WebAppDownload(context)
    fun checkAndUpdate() {
        if (!AppnextSDK.getInstance().isInitialized()) {
            AppLogger.e("Appnext", "SDK not Initilized checkAndUpdate")
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            try {
                AppLogger.i("UPDATE_SEQUENCE", "---------START------------ Starting Update sequence")
                val checkResult = checker.checkForUpdate()
                val updateInfo = checkResult.updateInfo
                val downloadUrl = updateInfo?.zipUrl
                val zipVersionCode = updateInfo?.zipVersion
                // Download proceeds only when the check approved it and both URL and version are
                // non-blank; otherwise the whole Result is logged and nothing is stored.
                if (checkResult.shouldUpdate && updateInfo != null && !downloadUrl.isNullOrBlank() && !zipVersionCode.isNullOrBlank()) {
                    webAppDownloader.downloadAndExtract(downloadUrl,zipVersionCode, context, updateInfo.md5)
                    AppLogger.i("UPDATE_SEQUENCE", "---------FINISHED------------ Updating as last downloaded version")
                    // Stored only after downloadAndExtract returns normally, so a thrown download
                    // leaves the old version in place for the next comparison.
                    ZipVersionManager(context).lastDownloadedZipVersion = zipVersionCode
                } else {
                    AppLogger.i("UPDATE_SEQUENCE", "one of the parameters is null or blank $checkResult")
                }
            } catch (e: Exception) {
                // checkForUpdate catches its own exceptions, so failures here come mainly from the
                // download step; they are logged, sent as a zip_download_failure event and
                // reported.
                AppLogger.i("UPDATE_SEQUENCE", "---------MANAGER------------ error  ${e.message}")
                AnalyticsManager.reportEvent(
                    context,
                    "zip_download_failure",
                    eventType = AnalyticsEventType.action.toString()
                )
                // sendReport runs in a separate coroutine, so this catch block finishes without
                // waiting for the report.
                scope.launch {
                    sendReport(
                        CrashReport(
                            methodName = "checkAndUpdate",
                            message = e.message.toString()
                        )
                    )
                }
                e.printStackTrace()
            }

        }
    }
}
