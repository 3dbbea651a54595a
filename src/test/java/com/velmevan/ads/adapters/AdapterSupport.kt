/*
 * Builds MAX adapter listeners with java.lang.reflect.Proxy. Tests pass them into an adapter and
 * then read the callbacks back, with call names in calls and their arguments in args, stored at
 * the same index.
 */
package com.velmevan.ads.adapters

import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import java.lang.reflect.Proxy

/** Records every call MAX's listeners get, as "method" or "method:code" for errors. */
class Events {
    val calls = mutableListOf<String>()
    val args = mutableListOf<Array<Any?>>()

    /**
     * Each getter call makes a new proxy, but all of them write to this object's two lists. The
     * handler returns null, which suits the listeners' void methods. The code suffix is added only
     * when the first argument is a MaxAdapterError.
     */
    private inline fun <reified T> listener(): T = T::class.java.cast(
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a ->
            val error = a?.firstOrNull() as? MaxAdapterError
            calls += if (error != null) "${m.name}:${error.code}" else m.name
            args += a ?: emptyArray()
            null
        })

    val banner: MaxAdViewAdapterListener get() = listener()
    val interstitial: MaxInterstitialAdapterListener get() = listener()
    val rewarded: MaxRewardedAdapterListener get() = listener()
    val native: MaxNativeAdAdapterListener get() = listener()

    /**
     * Names must match exactly, including any ":code" suffix. If the name was never recorded,
     * lastIndexOf gives -1 and the lookup throws.
     */
    fun last(name: String): Array<Any?> = args[calls.lastIndexOf(name)]
}
