/*
 * Converts a Retrofit response with a raw body into a Result<String> holding the body text,
 * through a companion object implementing IBaseConverter.
 */
package com.appnext.nexdk.utils.converters.impl

import com.appnext.nexdk.domain.model.networkmodels.ErrorMessage
import com.appnext.nexdk.domain.model.networkmodels.Result
import com.appnext.nexdk.utils.converters.interfaces.IBaseConverter
import okhttp3.ResponseBody
import retrofit2.Response

class ResponseConverter {
    companion object : IBaseConverter<ResponseBody, String> {
        override fun convert(response: Response<ResponseBody>): Result<String> {
            return if(response.isSuccessful){
                val successResult = Result<String>()
                // string() reads the whole body at once. A successful response whose body is null
                // yields "" rather than null.
                successResult.successObject = response.body()?.string() ?: ""
                successResult.code = response.code()
                successResult.headers = response.headers()
                successResult
            }else{
                val errorResult = Result<String>()
                // Failures keep only the error text, with no status code or headers set.
                errorResult.errorObject = ErrorMessage(response.errorBody()?.string() ?: "Unknown error")
                errorResult
            }
        }
    }
}
