/*
 * Decides whether a newer web-app zip should be fetched. It asks the SDK repository for update
 * info, then compares the offered zip version with the locally stored last-downloaded version and
 * a fixed floor. Failures never propagate: an uninitialized SDK or any exception yields
 * Result(false, null), and exceptions are also sent as crash reports.
 */
package com.appnext.nexdk.update

import android.content.Context
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.data.network.adunits.suggestedappswider.models.UpdateInfo
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport

class Checker(val context: Context) {

    /**
     * Pairs the decision with the fetched info; updateInfo is non-null whenever the repository
     * call succeeded, even when shouldUpdate is false.
     */
    data class Result(
        val shouldUpdate: Boolean, val updateInfo: UpdateInfo?
    )

    private val zipVersionManager = ZipVersionManager(context)

    suspend fun checkForUpdate(): Result {
        if (!AppnextSDK.getInstance().isInitialized()) {
            AppLogger.e("Appnext", "SDK not Initilized checkForUpdate")
            return Result(false, null)
        }
        try {
            AppLogger.i(
                "UPDATE_SEQUENCE",
                "---------Check------------ Checking for updates"
            )
            val sdkRepository = AppnextSDK.getInstance().sdkRepository
            val versionInfo = sdkRepository.getUpdateInfo()
            // A null zipVersion short-circuits shouldUpdate to false before either version
            // comparison runs.
            val newVersionCode = versionInfo.zipVersion
            // Update only when the offered version is newer than both the last download and the minimum version
            val shouldUpdate = newVersionCode != null
                    && ZipVersionManager.isNewVersion(
                newVersionCode,
                zipVersionManager.lastDownloadedZipVersion
            ) && ZipVersionManager.isNewVersion(newVersionCode, "1.0.60")
            AppLogger.i(
                "UPDATE_SEQUENCE",
                "---------Check------------ shouldUpdate:$shouldUpdate versionCode:$newVersionCode lastVersionCode:${
                    zipVersionManager.lastDownloadedZipVersion
                }"
            )
            // The info is returned even for a negative decision, so callers must still check
            // shouldUpdate before acting on it.
            return Result(shouldUpdate, versionInfo)
        } catch (e: Exception) {
            AppLogger.i(
                "UPDATE_SEQUENCE",
                "---------Check------------ error while checking for updates ${e.message}"
            )
            sendReport(
                CrashReport(
                    methodName = "checkForUpdate",
                    message = e.message.toString()
                )
            )
        }
        /**
         * Reached only after an exception was caught, giving callers the same result as the
         * uninitialized case.
         */
        return Result(false, null)
    }

}
