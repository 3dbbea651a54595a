/*
 * An end-to-end Robolectric test of a new user in the example app. Nothing is stored, so
 * initialize waits for the consent dialogs while the banner slot stays hidden. Answering them
 * starts the MAX SDK, which fills the queued banner and preloads an app-open ad. The ad then shows
 * on the first return to the foreground, and the banner is removed when its screen is destroyed.
 */
package com.velmevan.ads

import android.content.DialogInterface.BUTTON_POSITIVE
import android.telephony.TelephonyManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinPrivacySettings
import com.velmevan.ads.Host.app
import com.velmevan.ads.Host.idle
import com.velmevan.example.ExampleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdsManagerTest {

    @Test
    fun newUserStartsTheSdkAfterConsentAndItsAdsFollowTheScreen() {
        Host.reset()
        // A US SIM makes the flow ask the CCPA question after the age gate, which is why two
        // dialogs get answered.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("us")
        AdsManager.initialize(app)
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val activity = controller.get()

        // Nothing is stored: the banner waits, hidden, while the age gate and the CCPA dialog are answered.
        assertFalse(AdsManager.isSdkInitialized())
        assertEquals(View.GONE, activity.bannerSlot.visibility)
        // Positive twice: adult at the age gate, then acceptance of the CCPA dialog.
        repeat(2) {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
            idle()
        }

        assertTrue(AdsManager.isSdkInitialized())
        assertTrue(AppLovinPrivacySettings.hasUserConsent(app))
        assertEquals(View.VISIBLE, activity.bannerSlot.visibility)
        assertTrue(activity.bannerSlot.getChildAt(0) is MaxAdView)
        assertTrue("the start preloaded an app-open ad", AppOpenAds.isAdReady())

        // The first return to the app shows it.
        controller.pause().stop()
        // Stopping and starting the only screen counts as a new foreground, so the preloaded
        // app-open ad shows as a dialog.
        controller.restart().resume()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // The banner goes with its screen.
        controller.pause().stop().destroy()
        assertEquals(0, activity.bannerSlot.childCount)
    }
}
