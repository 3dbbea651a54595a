/*
 * Decodes a successful response body from JSON into a SuggestAppsConfigResponse with one shared
 * Gson instance. Success needs both a 2xx status and a non-null body. A failure while reading or
 * parsing becomes a "Parsing error" message, and any other response carries the error body text
 * plus the status code.
 */
package com.appnext.nexdk.utils.converters.impl

import com.appnext.nexdk.data.network.adunits.suggestedappswider.models.SuggestAppsConfigResponse
import com.appnext.nexdk.domain.model.networkmodels.ErrorMessage
import com.appnext.nexdk.domain.model.networkmodels.Result
import com.appnext.nexdk.utils.converters.interfaces.IBaseConverter
import com.google.gson.Gson
import okhttp3.ResponseBody
import retrofit2.Response

class SuggestedAppsResponseConverter {
    companion object : IBaseConverter<ResponseBody, SuggestAppsConfigResponse> {
        private val gson = Gson()
        override fun convert(response: Response<ResponseBody>): Result<SuggestAppsConfigResponse> {
            // A 2xx response with no body, such as 204, falls to the else branch and yields an
            // error Result.
            return if (response.isSuccessful && response.body() != null) {
                try {
                    val jsonString = response.body()?.string()
                    // Malformed JSON throws here and is caught below. Gson returns null for an
                    // empty string, which leaves successObject null.
                    val suggestAppsConfigResponse = gson.fromJson(jsonString, SuggestAppsConfigResponse::class.java)

                    val successResult = Result<SuggestAppsConfigResponse>()
                    successResult.successObject = suggestAppsConfigResponse
                    successResult.code = response.code()
                    successResult.headers = response.headers()
                    successResult
                } catch (e: Exception) {
                    val errorResult = Result<SuggestAppsConfigResponse>()
                    errorResult.errorObject = ErrorMessage("Parsing error: $e")
                    errorResult
                }
            } else {
                val errorResult = Result<SuggestAppsConfigResponse>()
                errorResult.errorObject = ErrorMessage(response.errorBody()?.string() ?: "Unknown error")
                // Unlike the parsing-error path, this branch also records the HTTP status code.
                errorResult.code = response.code()
                return errorResult
            }
        }
    }
}
