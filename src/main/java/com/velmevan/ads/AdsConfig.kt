package com.velmevan.ads

/**
 * Keys and ids the integrator fills in before release. The placeholders never pass the signature
 * check, so SecurityGuard keeps reporting a modified app until the real release signature is set.
 */
object AdsConfig {
    /** SHA-256 of the release signing certificate, as "AB:CD:..." or plain hex. */
    val VALID_SIGNATURES: List<String> = listOf("YOUR_RELEASE_SIGNATURE_SHA256")

    const val APPLOVIN_SDK_KEY = "YOUR_APPLOVIN_SDK_KEY"
    const val BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID"
    const val INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID"
    const val REWARDED_AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID"
    const val APP_OPEN_AD_UNIT_ID = "YOUR_APP_OPEN_AD_UNIT_ID"
    const val NATIVE_AD_UNIT_ID = "YOUR_NATIVE_AD_UNIT_ID"
}
