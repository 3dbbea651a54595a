package com.velmevan.ads

import android.os.Looper
import android.view.View
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinPrivacySettings
import com.velmevan.example.ExampleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdsManagerTest {

    @Test
    fun returningUserStartsTheSdkAndABannerQueuedBeforeItShowsOnceReady() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("ads_manager_prefs", 0).edit()
            .putInt("coppa_status", 0).putInt("gdpr_status", 1).putInt("ccpa_status", 0).commit()

        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        AdsManager.initialize(app)
        BannerAds.loadAndShowBannerAds(activity, activity.bannerSlot)

        // The SDK answers on the main looper, so the banner was queued with its slot hidden.
        assertFalse(AdsManager.isSdkInitialized())
        assertEquals(View.GONE, activity.bannerSlot.visibility)

        shadowOf(Looper.getMainLooper()).idle()

        assertNull("a returning user sees no consent dialog", ShadowDialog.getLatestDialog())
        assertTrue(AdsManager.isSdkInitialized())
        assertTrue(AppLovinPrivacySettings.hasUserConsent(app))
        assertEquals(View.VISIBLE, activity.bannerSlot.visibility)
        assertTrue(activity.bannerSlot.getChildAt(0) is MaxAdView)
    }
}
