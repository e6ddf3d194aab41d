/*
 * Drives the admin app's front door: resetting a forgotten password with a mailed code,
 * registering a new organization, refusing a registration whose email is taken, and opening the
 * privacy and support pages. Each test reads its result from screen text or from the Stub's tables
 * and mail.
 */
package ca.elrilia.app.admin

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ca.elrilia.app.appRule
import ca.elrilia.app.tap
import ca.elrilia.app.type
import ca.elrilia.app.waitForText
import ca.elrilia.stub.Stub
import ca.elrilia.stub.StubRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminAccessTest {
    /**
     * JUnit applies the lower order outermost, so the Stub is ready before the activity launches
     * and is torn down only after it closes.
     */
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    @Test
    fun resetsThePasswordWithTheMailedCodeAndSignsIn() {
        rule.type(0, "admin@stmarys.example")
        rule.tap("Forgot your password?")
        rule.tap("Email me a code")
        rule.waitForText("a code is on its way")
        // Takes the first six-digit run from the last mail sent to that address and types it into
        // the first field; the new password goes into the second.
        rule.type(0, Regex("\\d{6}").find(Stub.lastMail("admin@stmarys.example").body)!!.value)
        rule.type(1, "a brand new password")
        rule.tap("Set new password and sign in")
        rule.waitForText("St Mary's Church")
    }

    private fun register(email: String, more: () -> Unit = {}) {
        rule.tap("Register your organization")
        rule.waitForText("Your organization")
        // Field i gets the i-th value; the two empty strings leave fields 6 and 7 blank but still
        // use up their indexes, so the later values land in fields 8 to 12.
        listOf(
            "Grace Chapel", "Grace Chapel Inc.", "1 King St", "Ottawa", "K1A 0B1", "6135550100", "", "",
            "123456789RR0009", "Ann Lee", "Treasurer", email, "a long enough password",
        ).forEachIndexed { i, v -> if (v.isNotEmpty()) rule.type(i, v) }
        // Every registration here ticks the second toggle, scrolled into view first, before more()
        // runs.
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        more()
        rule.tap("Register")
    }

    @Test
    fun registersAnOrganizationAndLandsSignedIn() {
        register("ann@gracechapel.example") {
            rule.tap("Church")
            rule.tap("Mosque")
            rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        }
        rule.waitForText("No gifts yet.")
        val place = Stub.find("churches", "name", "Grace Chapel")!!
        // more() picked Mosque and tapped the first toggle, and the stored row must then hold kind
        // mosque and registeredCharity false.
        assertEquals(listOf("mosque", false), listOf(place["kind"], place["registeredCharity"]))
    }

    @Test
    fun aTakenEmailIsMarked() {
        register("admin@stmarys.example")
        rule.waitForText("That email already has an account.")
    }

    @Test
    fun opensThePrivacyAndSupportPages() {
        rule.tap("Privacy")
        rule.waitForText("What we keep")
        rule.tap("Back")
        rule.tap("Support")
        rule.waitForText("How do I issue a tax receipt?")
    }
}
