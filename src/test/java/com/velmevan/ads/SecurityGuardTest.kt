/*
 * Calls SecurityGuard.check on a started activity and checks the alert it raises: the message
 * names the signature problem but not the package-name one, the positive button carries the exit
 * label, and the dialog cannot be cancelled. idleUntil polls because the dialog may appear only
 * after work off the main thread.
 */
package com.velmevan.ads

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velmevan.calculator.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SecurityGuardTest {

    @Test
    fun checkShowsAnUncancellableDialogNamingTheSignatureThreat() {
        val activity = Host.start().get()

        SecurityGuard.check(activity)

        assertTrue(Host.idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.contains("App Modified (Signature)"))
        assertFalse(message.contains("Invalid Package Name"))
        assertEquals(activity.getString(R.string.security_btn_exit), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        // Not cancelable means back and outside touches leave the dialog up, so the exit button is
        // the only way out.
        assertFalse(shadowOf(dialog).isCancelable)
    }
}
