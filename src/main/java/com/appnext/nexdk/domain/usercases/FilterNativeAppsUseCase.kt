/*
 * Sorts AppnextNativeApp campaigns into two lists by campaign goal and install state, the same way
 * as the LightApp use case. execute runs filterList on the constructor's list, which queries the
 * package manager for "new" and "existing" goals and returns the web-view list first.
 */
package com.appnext.nexdk.domain.usercases

import android.content.Context
import com.appnext.nexdk.AppLogger
import com.appnext.nexdk.domain.model.AppnextNativeApp
import com.appnext.nexdk.utils.isPackageInstalled

class FilterNativeAppsUseCase(
    private val apps: List<AppnextNativeApp>,
    private var context: Context
) {

    private fun filterList(
        apps: List<AppnextNativeApp>
    ): Pair<List<AppnextNativeApp>, List<AppnextNativeApp>> {
        val toWebView = mutableListOf<AppnextNativeApp>()
        val filtered = mutableListOf<AppnextNativeApp>()

        apps.forEach { app ->
            when (app.campaignGoal.trim()) {
                // For a trimmed "new" goal, an installed package goes to the second list and a
                // missing one to the web view.
                CampaignGoal.NEW.goal -> {
                    if (isPackageInstalled(
                            context.packageManager,
                            app.androidPackage
                        )
                    ) filtered.add(app) else toWebView.add(app)
                }
                CampaignGoal.EXISTING.goal -> {
                    // An installed package that is not the host app goes to the web view;
                    // otherwise the app goes to the second list.
                    if ((isPackageInstalled(
                            context.packageManager, app.androidPackage
                        )) && (context.packageName != app.androidPackage)
                    ) toWebView.add(app) else filtered.add(app)
                }
                else -> {
                    filtered.add(app)
                }
            }
        }


        // Logs under the tag "FilterAppsUseCase", the same tag the LightApp use case uses.
        AppLogger.d(
            "FilterAppsUseCase",
            "toWebView = $toWebView \n filtered = $filtered"
        )

        return Pair(toWebView, filtered)
    }

    fun execute(): Pair<List<AppnextNativeApp>, List<AppnextNativeApp>> {
        return filterList(apps)
    }

    enum class CampaignGoal(val goal : String) {
        NEW("new"),
        EXISTING("existing")
    }
}
