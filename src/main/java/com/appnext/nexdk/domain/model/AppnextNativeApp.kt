package com.appnext.nexdk.domain.model

/** One app of a native ad answer. */
data class AppnextNativeApp(
    val bannerId: String,
    val title: String,
    val desc: String,
    val buttonText: String,
    val advertiser_name: String,
    val storeRating: String,
    val urlImg: String,
    val urlImgWide: String,
    val urlVideo: String,
)
