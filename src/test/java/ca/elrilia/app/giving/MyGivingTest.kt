/*
 * Covers the donor's account: signing in by emailed code, history, receipts, the yearly statement
 * and its CSV, and deleting the account. askCode requests a code, and signIn takes the 6-digit
 * code from the last mail sent to the address and submits it, so each test after it starts signed
 * in. Downloaded files are checked in the activity's cache directory under shared.
 */
package ca.elrilia.app.giving

import ca.elrilia.app.appRule
import ca.elrilia.app.tap
import ca.elrilia.app.type
import ca.elrilia.app.waitForPdfPages
import ca.elrilia.app.waitForText
import ca.elrilia.stub.Stub
import ca.elrilia.stub.StubRule
import java.io.File
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyGivingTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    private val email = "dana@donor.example"

    private fun askCode() {
        rule.tap("Account")
        rule.type(0, email)
        rule.tap("Email me a code")
        rule.waitForText("We sent a 6-digit code")
    }

    private fun signIn() {
        askCode()
        // The first run of six digits in the mail body is taken as the code; the test fails on !!
        // if the mail has none.
        rule.type(0, Regex("\\d{6}").find(Stub.lastMail(email).body)!!.value)
        rule.tap("Sign in")
        rule.waitForText("Signed in as $email")
    }

    @Test
    fun signsInWithTheEmailedCodeAndSeesHistoryAndReceipt() {
        signIn()
        rule.waitForText("Riverside Food Bank")
        rule.tap("Receipt R-2025-0001")
        // list() gives null while the shared folder does not exist yet, so orEmpty keeps the poll
        // going rather than throwing.
        rule.waitUntil(10_000) { File(rule.activity.cacheDir, "shared").list().orEmpty().any { it.startsWith("receipt-") } }
        rule.waitForPdfPages()
    }

    @Test
    fun wrongCodeShowsItsMessage() {
        askCode()
        rule.type(0, "000000")
        rule.tap("Sign in")
        rule.waitForText("That code doesn't match.")
    }

    @Test
    fun statementShowsTheYearAndDownloadsItsCsv() {
        signIn()
        rule.tap("Statement")
        rule.waitForText("Given in 2026")
        rule.waitForText("$125")
        rule.waitForText("2 gifts")
        rule.tap("Download CSV")
        val csv = File(rule.activity.cacheDir, "shared/giving-statement-2026.csv")
        rule.waitUntil(10_000) { csv.exists() }
        // Each CSV field is quoted and the amount has two decimals, so 100 must appear as
        // "100.00".
        assertTrue(csv.readText().contains("\"2026-11-29\",\"Riverside Food Bank\",\"General\",\"100.00\""))
    }

    @Test
    fun deletesTheAccount() {
        signIn()
        rule.tap("Delete my account")
        rule.tap("Delete")
        rule.waitForText("Email me a code")
        // Deleting the account removes the person's row, not just the session, so no people row
        // with this email remains.
        assertNull(Stub.find("people", "email", email))
    }
}
