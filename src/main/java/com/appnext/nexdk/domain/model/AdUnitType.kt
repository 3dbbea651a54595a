/*
 * A closed set of ad unit kinds, each mapped through exhaustive when expressions to a TID code, an
 * AUID code, pixel dimensions and a display name. Because the class is sealed, adding a subtype
 * forces a new branch in every one of these properties before the code compiles.
 */
package com.appnext.nexdk.domain.model

import com.appnext.adunits.banner.BannerSize
import android.util.Size

sealed class AdUnitType {

    object SmallBanner : AdUnitType()
    object LargeBanner : AdUnitType()
    object MediumRectangle : AdUnitType()
    object SuggestedApps : AdUnitType()
    object NativeAds : AdUnitType()
    object None : AdUnitType()

    /**
     * Every real unit shares the same TID, and only None differs.
     */
    val TID
        get() =
            when (this) {
                is SmallBanner,
                is LargeBanner,
                is MediumRectangle,
                is NativeAds,
                is SuggestedApps,
                -> "302"

                None -> "None"
            }

    val AUID
        get() =
            when (this) {
                is SmallBanner -> "1002"
                is LargeBanner -> "1012"
                is MediumRectangle -> "1022"
                is SuggestedApps -> "1202"
                is NativeAds -> "1302"
                None -> "None"
            }

    /**
     * Banner sizes come from BannerSize. NativeAds reports 0×0, and None falls back to 300×250,
     * the same as SuggestedApps.
     */
    val dimensions: Size
        get() =
            when (this) {
                is SmallBanner -> Size(BannerSize.SMALL_BANNER.width, BannerSize.SMALL_BANNER.height)
                is LargeBanner -> Size(BannerSize.LARGE_BANNER.width, BannerSize.LARGE_BANNER.height)
                is MediumRectangle -> Size(BannerSize.MEDIUM_RECTANGLE.width, BannerSize.MEDIUM_RECTANGLE.height)
                is SuggestedApps -> Size(300, 250)
                is NativeAds -> Size(0, 0)
                is None -> Size(300, 250)
            }

    /**
     * Gives each object a fixed readable name instead of the default class-name-and-hash string.
     */
    override fun toString(): String {
        return when (this) {
            is SmallBanner -> "SmallBanner"
            is LargeBanner -> "LargeBanner"
            is MediumRectangle -> "MediumRectangle"
            is SuggestedApps -> "SuggestedApps"
            is NativeAds -> "NativeAds"
            is None -> "None"
        }
    }
}
