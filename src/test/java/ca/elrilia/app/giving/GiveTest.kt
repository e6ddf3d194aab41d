/*
 * Checks the giving flow from a found place: a card gift opens an outside payment page,
 * out-of-range amounts are refused, and e-Transfer details are copied to the clipboard. giveTo
 * dismisses the first prompt, finds and opens the place, opens its gift form and types the amount
 * into its first field. Results are read from Robolectric's record of started activities and from
 * the system clipboard.
 */
package ca.elrilia.app.giving

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import ca.elrilia.app.appRule
import ca.elrilia.app.tap
import ca.elrilia.app.type
import ca.elrilia.app.waitForText
import ca.elrilia.stub.StubRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GiveTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()
    /**
     * The application is used both to read the activities started through it and to get the
     * clipboard service.
     */
    private val app = RuntimeEnvironment.getApplication()

    private fun giveTo(name: String, amount: String) {
        rule.tap("Not now")
        rule.tap("Find my place of worship")
        rule.tap(name)
        rule.tap("Give")
        rule.waitForText("Your gift")
        rule.type(0, amount)
    }

    @Test
    fun cardGiftOpensThePaymentPageWithTheAmountAndFund() {
        giveTo("St Mary's Church", "25")
        rule.tap("Building fund")
        // The button text repeats the amount, so this tap needs the amount 25 typed by giveTo.
        rule.tap("Give $25")
        // The amount 25 reaches the page URL as 25.00, and the chosen fund as its id, building.
        assertEquals("https://giving.example/g/st-marys?amount=25.00&fund=building",
            shadowOf(app).nextStartedActivity.data.toString())
    }

    @Test
    fun amountsUnderTwoOrOverTwentyFiveThousandAreRefused() {
        // 1.50 lies just under the $2 floor and 25000.01 just over the $25,000 ceiling, so both
        // limits are tested from outside.
        giveTo("St Mary's Church", "1.50")
        rule.waitForText("Enter an amount between $2 and $25,000")
        rule.onAllNodes(hasText("Give") and hasClickAction()).onFirst().assertIsNotEnabled()
        // onNode needs exactly one text field on screen; the replacement clears 1.50 before typing
        // the new amount.
        rule.onNode(hasSetTextAction()).performTextReplacement("25000.01")
        rule.waitForText("Enter an amount between $2 and $25,000")
        rule.onAllNodes(hasText("Give") and hasClickAction()).onFirst().assertIsNotEnabled()
    }

    @Test
    fun eTransferShowsTheDetailsToCopy() {
        // An empty amount leaves the gift to the $40 preset tapped next.
        giveTo("St Mary's Church", "")
        rule.tap("$40")
        rule.tap("Give by e-Transfer instead")
        rule.waitForText("give@stmarys.example")
        rule.tap("Copy the e-Transfer details")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // matches needs the whole clip to fit, so nothing may come before or after; the reference
        // after ET- may be any number of digits.
        assertEquals(true, Regex("""\$40 to give@stmarys\.example - message: ET-\d+""").matches(clip))
    }
}
