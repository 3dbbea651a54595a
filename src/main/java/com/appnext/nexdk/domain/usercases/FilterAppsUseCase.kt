/*
 * Sorts LightApp campaigns into two lists by campaign goal and install state. execute passes the
 * constructor's list to filterList, which asks the package manager about each "new" or "existing"
 * app, logs both lists and returns them with the web-view list first.
 */
package com.appnext.nexdk.domain.usercases

import android.content.Context
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.domain.model.LightApp
import com.appnext.nexdk.utils.isPackageInstalled

class FilterAppsUseCase(
    private val apps: List<LightApp>,
    private var context: Context
) {

    private fun filterList(
        apps: List<LightApp>
    ): Pair<List<LightApp>, List<LightApp>> {
        val toWebView = mutableListOf<LightApp>()
        val filtered = mutableListOf<LightApp>()

        apps.forEach { app ->
            when (app.campaignGoal.trim()) {
                // The goal is trimmed before matching, so " new" also lands here. An installed
                // package goes to the second list and a missing one to the web view.
                CampaignGoal.NEW.goal -> {
                    if (isPackageInstalled(
                            context.packageManager,
                            app.androidPackage
                        )
                    ) filtered.add(app) else toWebView.add(app)
                }
                CampaignGoal.EXISTING.goal -> {
                    // Installed apps other than the host app go to the web view. The host app
                    // itself or a missing package goes to the second list.
                    if ((isPackageInstalled(
                            context.packageManager, app.androidPackage
                        )) && (context.packageName != app.androidPackage)
                    ) toWebView.add(app) else filtered.add(app)
                }
                else -> {
                    // Any other goal, including an empty one, skips the package check.
                    filtered.add(app)
                }
            }
        }


        AppLogger.d(
            "FilterAppsUseCase",
            "toWebView = $toWebView \n filtered = $filtered"
        )

        return Pair(toWebView, filtered)
    }

    fun execute(): Pair<List<LightApp>, List<LightApp>> {
        return filterList(apps)
    }

    enum class CampaignGoal(val goal : String) {
        NEW("new"),
        EXISTING("existing")
    }
}
