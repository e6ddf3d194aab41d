/*
 * Checks admin sign-in with the seeded owner's email: the right password opens the dashboard with
 * its Settings and Codes tabs, and a wrong one shows the mismatch message.
 */
package ca.elrilia.app.admin

import ca.elrilia.app.appRule
import ca.elrilia.app.signInAdmin
import ca.elrilia.app.tap
import ca.elrilia.app.type
import ca.elrilia.app.waitForText
import ca.elrilia.stub.StubRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminSignInTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    private fun signIn(password: String) {
        rule.signInAdmin(password)
    }

    @Test
    fun signsInAndOpensTheDashboardShell() {
        signIn("correct horse battery")
        rule.waitForText("Settings")
        rule.waitForText("Codes")
    }

    @Test
    fun wrongPasswordShowsItsMessage() {
        // Any password other than the seeded one must be refused with this message.
        signIn("not the password")
        rule.waitForText("That email and password don't match.")
    }
}
