package com.appnext.nexdk.utils.converters.interfaces

import com.appnext.nexdk.domain.model.networkmodels.Result
import retrofit2.Response

/** Turns a retrofit response of T into a Result of R. */
interface IBaseConverter<T, R> {
    fun convert(response: Response<T>): Result<R>
}
