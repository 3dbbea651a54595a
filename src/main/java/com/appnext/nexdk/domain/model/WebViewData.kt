package com.appnext.nexdk.domain.model

/** What the web page asks to open in the hidden web view. */
data class WebViewData(
    val url: String,
    val packageName: String,
    val campaignGoal: String,
)
