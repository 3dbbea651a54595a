package com.appnext.nexdk.data.network.reports.model

/**
 * A crash report. Callers name where and what went wrong in several ways; each is a field here,
 * and the fields that are null are left out of the report sent.
 */
data class CrashReport(
    val methodName: String? = null,
    val message: String? = null,
    val exception: String? = null,
    val OriginName: String? = null,
    @get:JvmName("getOriginMessage") val Message: String? = null,
    val errorName: String? = null,
    val errorDescription: String? = null,
    val reason: String? = null,
    val function: String? = null,
    val errorMessage: String? = null,
    val errorLocation: String? = null,
)
