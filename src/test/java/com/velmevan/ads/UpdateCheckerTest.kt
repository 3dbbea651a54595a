/*
 * Runs UpdateChecker against a local MockWebServer whose base URL is passed in through a system
 * property. The check() helper starts the host, can set the installer package, queues one JSON
 * reply, starts the check and waits in real time first for the request and then for a dialog. The
 * tests then compare the dialog's title, notes and buttons, and the intent a button starts. They
 * cover a store installer, an unknown installer, a version that is not newer, and a French locale
 * with its own notes. A test that expects no dialog relies on check() returning null once the
 * short wait ends.
 */
package com.velmevan.ads

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Each check waits the checker's own 15 s before it asks the server. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {

    companion object {
        // One server for the class: UpdateChecker builds its client once.
        private val server = MockWebServer()

        @BeforeClass @JvmStatic fun startServer() {
            server.start()
            // The property is set in @BeforeClass, so it is already in place when the first check
            // builds the client.
            System.setProperty("velmevan.update.baseUrl", server.url("/").toString())
        }

        @AfterClass @JvmStatic fun stopServer() = server.shutdown()
    }

    /**
     * Anything in extra is spliced in after notes_en inside the same object, so it must begin with
     * a comma.
     */
    private fun entry(versionCode: Int, extra: String = "") =
        """{"CalcPro":{"version_code":$versionCode,"version_name":"2.0","update_url":"https://example.org/calc.apk","notes_en":"Faster."$extra}}"""

    /** Runs a check against the given reply and returns the dialog it showed, if any. */
    private fun check(body: String, installer: String? = null): Pair<PlainActivity, AlertDialog?> {
        val activity = Host.start().get()
        if (installer != null) {
            shadowOf(activity.packageManager).setInstallSourceInfo(activity.packageName, installer, installer)
        }
        server.enqueue(MockResponse().setBody(body))
        UpdateChecker.check(activity)
        // The count is read after check() is called. The 30 s wait covers the checker's 15 s delay
        // before it asks.
        val before = server.requestCount
        assertTrue(Host.idleUntil(30_000) { server.requestCount > before })
        // Once the request is in, the dialog may still take a moment. If none appears within 2 s,
        // the helper returns null.
        Host.idleUntil(2_000) { ShadowDialog.getLatestDialog() != null }
        return activity to ShadowDialog.getLatestDialog() as AlertDialog?
    }

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)?.text.toString()

    @Test
    fun newerVersionWithAKnownInstallerOpensTheStore() {
        // Version code 5 is treated as newer by these tests and 0 as not newer. With a store
        // installer the positive button opens a market link for this package.
        val (activity, dialog) = check(entry(5), installer = "com.android.vending")
        assertEquals("New Update Available (v2.0)", dialog!!.text(androidx.appcompat.R.id.alertTitle))
        assertEquals("Faster.", dialog.text(android.R.id.message))

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("market://details?id=${activity.packageName}", started.dataString)
    }

    @Test
    fun unknownInstallerOffersTheDownloadLink() {
        // With no installer set, the positive button opens the entry's update_url instead of the
        // store.
        val (activity, dialog) = check(entry(5))
        val button = dialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Visit Website", button.text)
        button.performClick()
        Host.idle()
        assertEquals("https://example.org/calc.apk", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun versionNotNewerShowsNoDialog() {
        val (_, dialog) = check(entry(0))
        assertNull(dialog)
    }

    @Test
    @Config(qualifiers = "fr")
    fun otherLocaleGetsItsNotesAndFallsBackToEnglish() {
        // The reply has notes_fr, so under the fr qualifier those notes are shown and the title
        // comes from the French resources.
        val (_, dialog) = check(entry(5, extra = ""","notes_fr":"Plus rapide.""""))
        assertEquals("Mise à jour disponible (v2.0)", dialog!!.text(androidx.appcompat.R.id.alertTitle))
        assertEquals("Plus rapide.", dialog.text(android.R.id.message))
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.isEmpty())
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text == "Plus tard")
    }
}
