/*
 * Covers the admin Codes tab as the seeded owner: creating a newsletter code and sharing its QR
 * image, creating a live screen code and showing it on this device, and switching a screen code
 * off. The last test checks the refusal by calling ChurchApi directly instead of going through the
 * screen.
 */
package ca.elrilia.app.admin

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import ca.elrilia.app.ChurchApi
import ca.elrilia.app.appRule
import ca.elrilia.app.signInAdmin
import ca.elrilia.app.tap
import ca.elrilia.app.type
import ca.elrilia.app.waitFor
import ca.elrilia.app.waitForText
import ca.elrilia.stub.Stub
import ca.elrilia.stub.StubRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminCodesTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    private fun openCodes() {
        rule.signInAdmin()
        rule.tap("Codes")
    }

    @Test
    fun createsListsSharesAndShowsLiveCodes() {
        openCodes()
        rule.tap("New newsletter code for this week")
        rule.tap("Share QR image")
        // Robolectric records the share chooser the app started; its EXTRA_INTENT is the send
        // intent, whose EXTRA_STREAM must open as a PNG of more than 100 bytes.
        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", sent.type)
        val png = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(rule.activity.contentResolver.openInputStream(png)!!.readBytes().size > 100)
        rule.tap("Back")
        rule.tap("New live screen")
        rule.tap("Show on this device")
        rule.waitFor(hasContentDescription("Giving QR code"))
        rule.tap("Done")
        rule.tap("Back")
        rule.waitForText("Newsletter, ")
        rule.waitForText("Lobby screen")
    }

    @Test
    fun switchedOffScreenCodeIsRefused() {
        openCodes()
        rule.tap("New live screen")
        rule.tap("Back")
        rule.tap("Switch off")
        rule.waitForText("No active codes yet.")
        // single() holds because this test created exactly one code; its stored id and displayKey
        // go to liveCode as they are.
        val code = Stub.table("codes").single()
        val refused = runCatching { runBlocking { ChurchApi().liveCode(code["id"] as String, code["displayKey"] as String) } }
        assertEquals("This screen code was switched off.", refused.exceptionOrNull()?.message)
    }
}
