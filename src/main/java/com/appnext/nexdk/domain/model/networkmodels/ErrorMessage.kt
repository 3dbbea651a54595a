/*
 * Holds an optional error text for a failed network response.
 */
package com.appnext.nexdk.domain.model.networkmodels

data class ErrorMessage(
    var error: String? = null
)
