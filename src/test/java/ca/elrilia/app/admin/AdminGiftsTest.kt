/*
 * Tests the admin dashboard's gifts for church c1: summary totals, search and status filters,
 * issuing and emailing a receipt, a refund, both e-transfer outcomes and payout approval. Most
 * tests rely on the seeded gifts by donor name and amount; the summary test swaps them for its own
 * rows.
 */
package ca.elrilia.app.admin

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import ca.elrilia.app.appRule
import ca.elrilia.app.signInAdmin
import ca.elrilia.app.tap
import ca.elrilia.app.type
import ca.elrilia.app.waitForPdfPages
import ca.elrilia.app.waitForText
import ca.elrilia.stub.Stub
import ca.elrilia.stub.StubRule
import java.io.File
import java.time.Instant
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminGiftsTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    private fun signIn() {
        rule.signInAdmin()
    }

    private fun gift(cents: Int, status: String, method: String = "card") = mutableMapOf<String, Any?>(
        "id" to Stub.id("g"), "church" to "c1", "email" to "g$cents@donor.example", "name" to "Giver $cents",
        "amountCents" to cents, "currency" to "cad", "fund" to "General", "method" to method, "status" to status,
        "at" to Instant.now().toString(),
    )

    @Test
    fun summaryTotalsTheReceivedGifts() {
        // Clears the seeded c1 gifts so the summary counts only the three rows added next.
        Stub.table("gifts").removeAll { it["church"] == "c1" }
        Stub.table("gifts") += listOf(gift(3000, "succeeded"), gift(4550, "succeeded"), gift(9900, "pending", "etransfer"))
        signIn()
        // Only succeeded gifts are totalled: 3000 + 4550 = 7550 cents, shown as $75.50 over 2
        // gifts, while the pending 9900 is listed on its own as $99.
        rule.waitForText("$75.50 · 2 gifts")
        rule.waitForText("Giver 9900 · $99")
    }

    @Test
    fun searchesByDonorAndFiltersByStatus() {
        signIn()
        rule.tap("See all gifts")
        rule.tap("Waiting")
        // Waiting must match just one seeded gift, Sam Roy's $40.
        rule.waitForText("1 found · $40")
        rule.waitForText("Sam Roy")
        rule.tap("Any")
        // Back on Any, the search lee must match a single $120 gift and hide Dana Donor.
        rule.type(0, "lee")
        rule.waitForText("1 found · $120")
        rule.onAllNodes(hasText("Dana Donor")).assertCountEquals(0)
    }

    @Test
    fun issuesAReceiptAndSendsIt() {
        signIn()
        rule.tap("Dana Donor")
        rule.waitForText("Create receipt")
        // Fields 2 to 5 take street, city, province and postal code.
        listOf("5 Elm St", "Toronto", "ON", "M4B 1B3").forEachIndexed { i, v -> rule.type(2 + i, v) }
        rule.tap("Create receipt")
        rule.waitForText("Receipt created and emailed.")
        rule.waitForText("R-2026-0001")
        rule.type(0, "office@dana.example")
        rule.tap("Email to this address")
        // The second send is checked in the Stub outbox by recipient and by the receipt number in
        // the body.
        rule.waitUntil(10_000) { Stub.outbox.any { it.to == "office@dana.example" && it.body.contains("R-2026-0001") } }
        rule.tap("View the PDF")
        val shared = File(rule.activity.cacheDir, "shared")
        // Viewing writes the file under cache/shared; the wait ends when one file there starts
        // with the PDF header.
        rule.waitUntil(10_000) { shared.listFiles().orEmpty().any { it.readText().startsWith("%PDF") } }
        rule.waitForPdfPages()
    }

    @Test
    fun refundVoidsTheReceipt() {
        signIn()
        rule.tap("$50")
        rule.tap("Refund this gift")
        rule.tap("Refund")
        rule.waitForText("This receipt was voided.")
        rule.waitForText("Refunded")
    }

    @Test
    fun confirmsAnEtransferReceived() {
        signIn()
        rule.tap("Sam Roy · $40")
        rule.tap("It arrived")
        rule.waitForText("Receipt R-")
    }

    @Test
    fun marksAnEtransferNotReceived() {
        signIn()
        rule.tap("Sam Roy · $40")
        rule.tap("It never arrived")
        rule.waitForText("Marked as not received.")
        rule.tap("Back")
        rule.waitForText("Not received")
    }

    @Test
    fun approvesThePendingPayout() {
        signIn()
        rule.tap("Approve the payout")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Payout waiting")).fetchSemanticsNodes().isEmpty() }
    }
}
