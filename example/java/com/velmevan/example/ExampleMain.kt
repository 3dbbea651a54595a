package com.velmevan.example

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.velmevan.calculator.R
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Runs the example app under Robolectric and does what a user would: answers the consent
 * dialogs, looks at the banner and native slots, and presses each button. Prints what it sees.
 * Run it with: mvn -B -ntp test -Dtest=ExampleMain -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleMain {

    @Test
    fun run() {
        // The update server: a local one, through the setting UpdateChecker reads.
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("""{"CalcPro":{"version_code":99,"version_name":"9.9","update_url":"https://example.org/calc.apk","notes_en":"Faster sums."}}"""))
        server.start()
        System.setProperty("velmevan.update.baseUrl", server.url("/").toString())

        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        idle()
        answer("Age gate", DialogInterface.BUTTON_POSITIVE)
        answer("Privacy", DialogInterface.BUTTON_POSITIVE)

        waitFor { activity.bannerSlot.childCount > 0 && activity.nativeSlot.childCount > 0 }
        println("Banner slot: ${describe(activity.bannerSlot)}")
        val title = activity.nativeSlot.findViewById<TextView>(R.id.title_text_view)?.text
        println("Native slot: ${if (activity.nativeSlot.visibility == View.VISIBLE) "shown" else "hidden"}, title \"$title\"")

        waitFor { com.velmevan.ads.InterstitialAds.isAdReady() && com.velmevan.ads.RewardedAds.isAdReady() }
        activity.interstitialButton.performClick()
        closeFullScreen("Interstitial")
        println("Status: ${activity.status.text}")
        activity.rewardedButton.performClick()
        closeFullScreen("Rewarded")
        println("Status: ${activity.status.text}")

        activity.securityButton.performClick()
        waitFor { latestAlert()?.isShowing == true }
        println("Security check: ${messageOf(latestAlert()!!)}")
        latestAlert()!!.hide()

        activity.updateButton.performClick()
        println("Update check: waiting the 15 s the checker waits before it asks the server...")
        waitFor(30_000) { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.isShowing == true }
        val update = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        println("Update check: \"${update.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text}\" - ${update.findViewById<TextView>(android.R.id.message)?.text}")
        server.shutdown()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun answer(label: String, which: Int) {
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val button = dialog.getButton(which)
        println("$label dialog: \"${dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text}\" -> ${button.text}")
        button.performClick()
        idle()
    }

    private fun closeFullScreen(label: String) {
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        val root = dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        println("$label: shows \"${(root.getChildAt(0) as TextView).text}\"")
        (root.getChildAt(1) as Button).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        println("$label: closed")
    }

    private fun latestAlert(): androidx.appcompat.app.AlertDialog? =
        ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog

    private fun messageOf(dialog: Dialog): CharSequence? = dialog.findViewById<TextView>(android.R.id.message)?.text

    private fun describe(slot: ViewGroup): String {
        val banner = slot.getChildAt(0) as? ViewGroup
        val text = (banner?.getChildAt(0) as? TextView)?.text
        return if (slot.visibility == View.VISIBLE) "shown, \"$text\"" else "hidden"
    }
}
