/*
 * Robolectric tests of the consent dialogs and the statuses they store. Each first run resumes a
 * screen with nothing stored, which opens the age gate. The SIM country decides what follows an
 * adult answer: GDPR for France, CCPA for the US, and no dialog elsewhere. The answers are saved
 * as coppa, gdpr and ccpa integers, handed to AppLovin and OneAdMax, and then start the SDK. The
 * last test checks how applyPrivacySettings maps known and unknown values.
 */
package com.velmevan.ads

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.telephony.TelephonyManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.applovin.sdk.AppLovinPrivacySettings
import com.oneadmax.global.ONEAdMax
import com.velmevan.ads.Host.app
import com.velmevan.ads.Host.idle
import com.velmevan.calculator.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConsentFlowTest {

    /** A first run: no stored answers, the SIM in the given country, one host screen resumed. */
    private fun firstRun(country: String): AlertDialog {
        Host.reset()
        // The SIM country decides the dialog after the age gate: fr gets GDPR, us gets CCPA, and
        // jp gets none.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso(country)
        AdsManager.initialize(app)
        // Resuming a host screen starts the flow, and its first dialog has to be the age gate.
        Robolectric.buildActivity(PlainActivity::class.java).setup()
        val gate = latest()
        assertEquals(app.getString(R.string.age_gate_title), titleOf(gate))
        return gate
    }

    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun titleOf(dialog: AlertDialog) =
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()

    private fun press(which: Int) {
        latest().getButton(which).performClick()
        idle()
    }

    /**
     * Statuses in the order coppa, gdpr, ccpa; -1 means nothing is stored for that one.
     */
    private fun stored() = app.getSharedPreferences("ads_manager_prefs", 0).let { p ->
        listOf(p.getInt("coppa_status", -1), p.getInt("gdpr_status", -1), p.getInt("ccpa_status", -1))
    }

    @Test
    fun adultInAGdprCountryGetsTheGdprDialogAndAcceptanceStartsTheSdk() {
        firstRun("fr")
        // Positive at the age gate means an adult.
        press(BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.gdpr_title), titleOf(latest()))
        assertFalse(AdsManager.isSdkInitialized())

        // The user leaves without answering it; the next start asks again.
        latest().dismiss()
        // Clearing the session flag and reloading the consent manager imitates a new start; the
        // unanswered GDPR dialog stored nothing, so the age gate comes first again.
        AdsManager.consentFlowShownThisSession = false
        AdsConsentManager.initialize(app)
        Robolectric.buildActivity(PlainActivity::class.java).setup()
        assertEquals(app.getString(R.string.age_gate_title), titleOf(latest()))
        press(BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.gdpr_title), titleOf(latest()))
        assertFalse(AdsManager.isSdkInitialized())

        press(BUTTON_POSITIVE)

        // coppa 0 for an adult, gdpr 1 for accepted, and ccpa left at -1 because it was never
        // asked.
        assertEquals(listOf(0, 1, -1), stored())
        assertTrue(AdsManager.isSdkInitialized())
        assertTrue(ONEAdMax.isGdprConsentAvailable())
        assertTrue(AppLovinPrivacySettings.hasUserConsent(app))
    }

    @Test
    fun adultInTheUsGetsTheCcpaDialogAndCanOptOut() {
        firstRun("us")
        press(BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.ccpa_title), titleOf(latest()))

        // Negative on the CCPA dialog is the opt-out.
        press(BUTTON_NEGATIVE)

        // ccpa 1 records the opt-out, which reaches AppLovin as do-not-sell.
        assertEquals(listOf(0, -1, 1), stored())
        assertTrue(AppLovinPrivacySettings.isDoNotSell(app))
        assertTrue(AdsManager.isSdkInitialized())
    }

    @Test
    fun adultElsewhereIsRecordedAsConsentingWithoutAnotherDialog() {
        val gate = firstRun("jp")
        press(BUTTON_POSITIVE)

        // No further dialog opened: the latest one is still the gate, now closed.
        assertSame(gate, latest())
        assertFalse(gate.isShowing)
        // Outside the GDPR and US cases, gdpr is stored as 1 and ccpa as 0 without asking.
        assertEquals(listOf(0, 1, 0), stored())
        assertTrue(AdsManager.isSdkInitialized())
    }

    @Test
    fun underAgeAnswerFixesEveryStatusAndEndsTheFlow() {
        val gate = firstRun("fr")
        // Negative at the age gate marks a child: every status is fixed (coppa 1, gdpr 0, ccpa 1)
        // and no dialog follows.
        press(BUTTON_NEGATIVE)

        assertSame(gate, latest())
        assertEquals(listOf(1, 0, 1), stored())
        assertTrue(ONEAdMax.isChildDirected())
        assertFalse(AppLovinPrivacySettings.hasUserConsent(app))
        assertTrue(AppLovinPrivacySettings.isDoNotSell(app))
        assertTrue(AdsManager.isSdkInitialized())
    }

    @Test
    fun applyPrivacySettingsHandsOnKnownAndUnknownStatuses() {
        AdsConsentManager.gdprConsentStatus = -1
        AdsConsentManager.coppaStatus = -1
        AdsConsentManager.ccpaStatus = -1
        // Set beforehand to show that an unknown ccpa leaves AppLovin's do-not-sell unchanged.
        AppLovinPrivacySettings.setDoNotSell(true)
        AdsConsentManager.applyPrivacySettings(app)
        // Unknown: AppLovin gets consent, its do-not-sell stays as it was; OneAdMax gets no consent.
        assertTrue(AppLovinPrivacySettings.hasUserConsent(app))
        assertTrue(AppLovinPrivacySettings.isDoNotSell(app))
        assertFalse(ONEAdMax.isGdprConsentAvailable())
        assertFalse(ONEAdMax.isChildDirected())

        // A child never counts as consenting, even with GDPR accepted.
        AdsConsentManager.gdprConsentStatus = 1
        AdsConsentManager.coppaStatus = 1
        AdsConsentManager.ccpaStatus = 0
        AdsConsentManager.applyPrivacySettings(app)
        assertFalse(AppLovinPrivacySettings.hasUserConsent(app))
        // ccpa 0 clears do-not-sell.
        assertFalse(AppLovinPrivacySettings.isDoNotSell(app))
        assertTrue(ONEAdMax.isGdprConsentAvailable())
        assertTrue(ONEAdMax.isChildDirected())
    }
}
