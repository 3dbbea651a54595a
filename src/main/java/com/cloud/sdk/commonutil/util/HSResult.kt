/*
 * Holds either a value or a Throwable; out variance plus Nothing lets Failure fit any HSResult<T>.
 */
package com.cloud.sdk.commonutil.util

sealed class HSResult<out T> {
    data class Success<T>(val value: T) : HSResult<T>()
    data class Failure(val exception: Throwable) : HSResult<Nothing>()
}
