package com.appnext.nexdk.utils

import android.content.Context
import com.appnext.nexdk.AppnextSDK

/** The values the SDK sends with its calls. */
internal object AppNextApiParamsProvider {
    /** The advertising id, or zeros without consent. Call it off the main thread. */
    fun getGaid(context: Context): String = AppnextSDK.getInstance().getGAID(context)
}

/** Now, in milliseconds since the epoch. */
val currentTime: Long get() = System.currentTimeMillis()
