package com.appnext.nexdk.data.network.adunits.suggestedappswider.models

/** The web bundle on offer: its version, where to download it and its md5. */
data class UpdateInfo(
    val zipVersion: String? = null,
    val zipUrl: String? = null,
    val md5: String? = null,
)
