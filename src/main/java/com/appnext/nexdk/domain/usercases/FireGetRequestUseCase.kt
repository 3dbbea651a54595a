/*
 * Sends a GET request to the given URL in the background and discards the response.
 */
package com.appnext.nexdk.domain.usercases

import com.appnext.nexdk.data.network.AppNextAPI
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.data.repository.sendReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FireGetRequestUseCase(
    private val url: String,
    private val baseApi: AppNextAPI
) {
    fun execute() {
        // Runs on GlobalScope with the IO dispatcher, so execute returns at once and no caller's
        // lifecycle cancels the request.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                baseApi.get(url)
            } catch (e: Exception) {
                // Any exception becomes a crash report; a null message is sent as the text "null".
                sendReport(
                    CrashReport(
                        methodName = "FireGetRequestUseCase_execute",
                        message = e.message.toString()
                    )
                )
            }
        }
    }
}
