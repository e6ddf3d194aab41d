/*
 * Checks giving codes typed in by hand: a genuine code shows its word and label and can be saved
 * and given to, and a switched-off code, a link to another site and an unreachable server each get
 * their own message. issued seeds one code row for church c1 whose url equals link, and check
 * types a link through the manual entry path and submits it. ChurchStore is read back to confirm
 * what a save stored.
 */
package ca.elrilia.app.giving

import androidx.compose.ui.test.onNodeWithText
import ca.elrilia.app.ChurchStore
import ca.elrilia.app.appRule
import ca.elrilia.app.offline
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
class ScanTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    /**
     * Matches the url stored by issued, which is how the typed link finds its code row.
     */
    private val link = "https://giving.example/c/q1/5e2a9c"

    /** A newsletter code the admin app issued for St Mary's. */
    private fun issued(active: Boolean) {
        // active decides whether the same code is treated as genuine or as switched off.
        Stub.table("codes") += mutableMapOf(
            "id" to "q1", "church" to "c1", "kind" to "bulletin", "label" to "Newsletter, Dec 13",
            "word" to "CEDAR", "createdAt" to "2026-12-13T10:00:00Z", "active" to active, "url" to link,
        )
    }

    /**
     * Uses the typed-link path, so no camera is needed under Robolectric.
     */
    private fun check(code: String) {
        rule.tap("Scan")
        rule.tap("Can't scan? Type the code link")
        rule.type(0, code)
        rule.tap("Check code")
    }

    @Test
    fun genuineTypedCodeShowsItsWordAndLabelAndSavesAndGives() {
        issued(active = true)
        check(link)
        rule.waitForText("CEDAR")
        rule.waitForText("Printed on: Newsletter, Dec 13.")
        rule.tap("Save to my places")
        // Saving from the code must store exactly one place, St Mary's, by its slug.
        assertEquals(listOf("st-marys"), ChurchStore(rule.activity).churches.map { it.slug })
        rule.tap("Give to St Mary's Church")
        rule.waitForText("You'll finish on a secure page")
    }

    @Test
    fun switchedOffCodeSaysSo() {
        issued(active = false)
        check(link)
        rule.waitForText("This code was changed, or its owner switched it off.")
    }

    @Test
    fun linkToAnotherSiteIsRefusedLocally() {
        // The stand-in would call an unknown link forged; this verdict comes from the local check.
        check("https://pay-elsewhere.example/c/q1/5e2a9c")
        rule.waitForText("This code sends money to a different website, not Elrilia.")
    }

    @Test
    fun unreachableServerIsNotCalledForged() {
        issued(active = true)
        offline {
            check(link)
            rule.waitForText("Couldn't reach Elrilia to check this code.")
            // No camera read clears the warning for a typed code.
            rule.mainClock.advanceTimeBy(2_000)
            // substring allows more text after the warning; it must still be there after the clock
            // has moved 2 seconds.
            rule.onNodeWithText("Couldn't reach Elrilia to check this code.", substring = true).assertExists()
        }
    }
}
