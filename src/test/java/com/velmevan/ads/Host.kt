package com.velmevan.ads

import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.applovin.sdk.StandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.job
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** A host screen with two empty slots; the tests make the ad calls themselves. */
class PlainActivity : AppCompatActivity() {
    lateinit var slot: FrameLayout
    lateinit var slot2: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        slot = FrameLayout(this)
        slot2 = FrameLayout(this)
        setContentView(LinearLayout(this).apply { addView(slot); addView(slot2) })
    }
}

/** The module's objects live as long as the Robolectric sandbox, so each test starts from here. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun reset() {
        // Delayed work of earlier tests (retries, preloads) runs on real time: cancel what is pending.
        for (owner in listOf(NativeAds, InterstitialAds, RewardedAds, AppOpenAds, ActivityLifecycleManager)) {
            owner.javaClass.declaredFields.filter { CoroutineScope::class.java.isAssignableFrom(it.type) }.forEach {
                (it.apply { isAccessible = true }.get(null) as CoroutineScope).coroutineContext.job.cancelChildren()
            }
        }
        StandIn.next = null
        com.tradplus.ads.base.StandIn.next = null
        InterstitialAds.destroy()
        RewardedAds.destroy()
        AppOpenAds.destroy()
        NativeAds.destroy()
        AdsManager.globalAdLock = false
        AdsManager.isFullScreenAdShowing.set(false)
        for (owner in listOf(NativeAds, BannerAds)) {
            (owner.javaClass.getDeclaredField("pendingRequests").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        }
        ActivityLifecycleManager.javaClass.getDeclaredField("lastNativePreloadTime").apply { isAccessible = true }.setLong(null, 0L)
    }

    fun storeConsent(coppa: Int = 0, gdpr: Int = 1, ccpa: Int = 0) {
        app.getSharedPreferences("ads_manager_prefs", 0).edit()
            .putInt("coppa_status", coppa).putInt("gdpr_status", gdpr).putInt("ccpa_status", ccpa).commit()
    }

    /** The start as a host app makes it, for a returning user: the SDK is ready on return. */
    fun start(): ActivityController<PlainActivity> {
        reset()
        storeConsent()
        AdsManager.initialize(app)
        val controller = Robolectric.buildActivity(PlainActivity::class.java).setup()
        idle()
        check(AdsManager.isSdkInitialized())
        return controller
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles the main looper until done() holds; work on other threads runs in real time. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }
}
