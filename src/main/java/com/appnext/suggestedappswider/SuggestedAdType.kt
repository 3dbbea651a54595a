/*
 * Defines SuggestedAdType with exactly two constants, ICONS and BANNER.
 */
package com.appnext.suggestedappswider

enum class SuggestedAdType {
    ICONS,
    BANNER
}
