/*
 * Follows one split-cost event through its money screen: a bill is added, the app works out who
 * pays whom, and the transfer is marked paid, settled and then undone. The event's pricing is
 * split and its two confirmed registrations hold 2 and 1 people, so bills are divided among three
 * people unless the sharers are changed. The second bill turns off some sharers through the
 * toggles to check that a bill can cover a subset.
 */
package ca.elrilia.app.events

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ca.elrilia.app.appRule
import ca.elrilia.app.signInByCode
import ca.elrilia.app.tap
import ca.elrilia.app.type
import ca.elrilia.app.waitForText
import ca.elrilia.stub.Stub
import ca.elrilia.stub.StubRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A shared-cost event's money on the events app's Host tab: bills, who pays whom, settling up. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MoneyTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    @Test
    fun aBillOneGuestPaidGivesATransferToSettleAndUndo() {
        // pricing split makes the event divide bills among attendees instead of selling tickets.
        Stub.table("events") += mutableMapOf<String, Any?>("id" to "me1", "title" to "Spring potluck", "startsAt" to "2027-05-01T22:00:00Z",
            "timeZone" to "America/Toronto", "status" to "published", "owner" to "person:p2", "hostName" to "Omar Host", "pricing" to "split")
        Stub.table("registrations") += mutableMapOf<String, Any?>("id" to "mr1", "event" to "me1", "email" to "dana@donor.example",
            "name" to "Dana Donor", "quantity" to 2, "status" to "confirmed")
        Stub.table("registrations") += mutableMapOf<String, Any?>("id" to "mr2", "event" to "me1", "email" to "ann@guest.example",
            "name" to "Ann Guest", "quantity" to 1, "status" to "confirmed")
        rule.tap("Host")
        rule.signInByCode("omar@host.example")
        rule.tap("Spring potluck")
        rule.tap("Money and payments")
        rule.tap("Add bill")
        rule.type(0, "Groceries")
        rule.type(1, "90")
        // Picks the registration that paid the bill.
        rule.tap("Dana Donor")
        rule.tap("Add bill")
        // Dana paid $90 for three people, two of them hers: Ann owes her $30.
        rule.waitForText("Ann Guest pays Dana Donor")
        rule.tap("Mark paid")
        rule.tap("Mark settled")
        rule.waitForText("Settled")
        // Undo brings the transfer back to its unpaid state, so Mark paid shows again.
        rule.tap("Undo")
        rule.waitForText("Mark paid")
        // Dana's next bill is shared by Ann alone.
        rule.tap("Add bill")
        rule.type(0, "Ice")
        rule.type(1, "10")
        rule.tap("Dana Donor")
        // Toggles are picked by position in composition order, so any new toggle on the bill form
        // shifts these indexes; performScrollTo brings each into view before the click.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        rule.onAllNodes(isToggleable())[2].performScrollTo().performClick()
        rule.tap("Add bill")
        // The line shows the payer first and then the sole sharer left after the toggles.
        rule.waitForText("Paid by Dana Donor · Ann Guest")
    }
}
