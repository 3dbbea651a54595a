/*
 * Holds the fixed ad-request values for one placement, implementing Ad with values taken from the
 * constructor arguments and from the given AdUnitType.
 */
package com.appnext.suggestedappswider

import com.appnext.core.Ad
import com.appnext.nexdk.domain.model.AdUnitType

/**
 * The optional string parameters default to "", but an explicit null is passed through unchanged.
 */
class AppnextSuggestedAppsWiderAdModel(placementId: String, adUnitType: AdUnitType, packageName: String? = "", categories: String? = "", specificCategories: String? = "") : Ad {

    override val VID = "3.0.0.12"

    override val TID = adUnitType.TID

    override val AUID = adUnitType.AUID

    override val adUnitType: AdUnitType = adUnitType

    override val placementID = placementId

    override val sk: String = ""

    override val sp: String? = packageName

    override val categories: String? = categories

    override val specificCategories = specificCategories
}
