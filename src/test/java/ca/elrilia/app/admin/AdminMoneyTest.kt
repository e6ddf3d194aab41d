/*
 * Checks an event's money page with a $20 ticketed supper and two guests, seeded before sign-in.
 * openMoney waits for Owes $20 so each test starts on the loaded page; one test records a cash
 * payment, the other refunds a card payment.
 */
package ca.elrilia.app.admin

import androidx.compose.ui.test.hasText
import ca.elrilia.app.appRule
import ca.elrilia.app.signInAdmin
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

/** An organization's event money in the admin app: Events tab, the event, Money and payments. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class AdminMoneyTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    /** St Mary's $20 supper: Dana paid for two by card, Lee will pay for one in cash; opens its money page. */
    private fun openMoney() {
        // priceCents 2000 makes each ticket $20, so Dana's two tickets come to 4000 and Lee's one
        // to 2000.
        Stub.table("events") += mutableMapOf<String, Any?>("id" to "me1", "title" to "Parish supper", "startsAt" to "2027-03-01T23:00:00Z",
            "timeZone" to "America/Toronto", "status" to "published", "owner" to "church:c1", "hostName" to "St Mary's Church",
            "pricing" to "ticket", "priceCents" to 2000, "currency" to "cad")
        Stub.table("registrations") += mutableMapOf<String, Any?>("id" to "mr1", "event" to "me1", "email" to "dana@donor.example",
            "name" to "Dana Donor", "quantity" to 2, "status" to "confirmed", "amountCents" to 4000, "paid" to true, "payMethod" to "card")
        Stub.table("registrations") += mutableMapOf<String, Any?>("id" to "mr2", "event" to "me1", "email" to "lee@donor.example",
            "name" to "Lee Chen", "quantity" to 1, "status" to "confirmed", "amountCents" to 2000, "paid" to false, "payMethod" to "cash")
        rule.signInAdmin()
        rule.tap("Events")
        rule.tap("Parish supper")
        rule.tap("Money and payments")
        // Only Lee is unpaid, so the page first shows Owes $20.
        rule.waitForText("Owes $20")
    }

    @Test
    fun aCashPaymentRaisesCollectedAndSettlesTheGuest() {
        openMoney()
        // Collected starts at Dana's $40; saving Lee's $20 in cash raises it to $60, and both
        // guests then read Paid in full.
        rule.waitForText("$40")
        rule.tap("Lee Chen")
        rule.tap("Save")
        rule.waitForText("$60")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Paid in full", substring = true)).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun aCardRefundLeavesTheGuestOwing() {
        openMoney()
        rule.tap("Refund to card")
        rule.tap("Refund guest")
        // Refunding Dana's $40 card payment leaves her owing the full $40 for her two tickets.
        rule.waitForText("Owes $40")
        rule.waitForText("Refunded")
    }
}
