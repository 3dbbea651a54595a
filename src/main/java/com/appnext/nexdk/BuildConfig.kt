package com.appnext.nexdk

/** Build settings of the SDK core. */
object BuildConfig {
    /** Whether AppLogger writes to the log. */
    const val SHOW_LOGS = true
}
