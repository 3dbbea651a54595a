/*
 * Wraps a network call's outcome: success payload, error, status code and headers.
 */
package com.appnext.nexdk.domain.model.networkmodels

import okhttp3.Headers

data class Result<T>(
    var successObject: T? = null,
    var errorObject: ErrorMessage? = null,
    var code: Int? = null,
    var headers: Headers? = null,
    var isFromNetwork : Boolean = false
) {
    /**
     * Success depends only on successObject being non-null, not on the status code.
     */
    val isSuccessful: Boolean get() = successObject != null
}
