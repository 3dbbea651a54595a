/*
 * Converts a body-less Retrofit response into a Result<Boolean>. The companion object implements
 * IBaseConverter, so the class name can be passed wherever that converter type is expected.
 */
package com.appnext.nexdk.utils.converters.impl

import com.appnext.nexdk.domain.model.networkmodels.ErrorMessage
import com.appnext.nexdk.domain.model.networkmodels.Result
import com.appnext.nexdk.utils.converters.interfaces.IBaseConverter
import retrofit2.Response

class CrashReportResponseConverter {
    companion object : IBaseConverter<Void, Boolean> {
        override fun convert(response: Response<Void>): Result<Boolean> {
            // A status from 200 to 299 sets successObject to true and copies the status code and
            // headers.
            return if(response.isSuccessful){
                val successResult = Result<Boolean>()
                successResult.successObject = true
                successResult.code = response.code()
                successResult.headers = response.headers()
                successResult
            }else{
                val errorResult = Result<Boolean>()
                // The code and headers are not copied on failure. A null error body yields
                // "Unknown error".
                errorResult.errorObject = ErrorMessage(response.errorBody()?.string() ?: "Unknown error")
                errorResult
            }
        }
    }
}
