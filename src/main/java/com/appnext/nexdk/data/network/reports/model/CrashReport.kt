package com.appnext.nexdk.data.network.reports.model

/**
 * A crash report: the method where it happened and what went wrong. Null fields are left out of
 * the report sent.
 */
data class CrashReport(
    val methodName: String? = null,
    val message: String? = null,
)
