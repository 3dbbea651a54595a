package com.appnext.nexdk.data.network.adunits.suggestedappswider.models

/** Suggested-apps settings: whether a failed redirect falls back to the store, and the redirect timeout (ms). */
data class SuggestAppsConfigResponse(
    val configUrlAppProtection: Boolean = false,
    val configWebViewTimeout: Long = 10_000L,
)
