/*
 * Tests the public events side, launching MainActivity itself so a test can open it from a link.
 * The compose rule starts no activity; start launches one, optionally with a view intent for an
 * event URL, and close ends it after each test. Tests cover discovery near a place, opening links,
 * RSVP and tickets, the waitlist, reporting and password sign-in.
 */
package ca.elrilia.app.events

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ca.elrilia.app.MainActivity
import ca.elrilia.app.MainThreadDispatcher
import ca.elrilia.app.signInByCode
import ca.elrilia.app.tap
import ca.elrilia.app.type
import ca.elrilia.app.waitFor
import ca.elrilia.app.waitForText
import ca.elrilia.stub.Stub
import ca.elrilia.stub.StubRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventsAppTest {
    @get:Rule(order = 0) val stub = StubRule()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createEmptyComposeRule(effectContext = MainThreadDispatcher())

    private val email = "dana@donor.example"

    /**
     * Null until start runs, so close does nothing in a test that never started.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    private fun start(link: String? = null) {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // With a link the intent becomes a view action on that URL; without one it is a plain
        // launch.
        link?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        scenario = ActivityScenario.launch(intent)
    }

    private fun signIn() {
        rule.signInByCode(email)
        rule.waitForText("Account")
    }

    @Test
    fun discoversEventsNearAPlace() {
        start()
        rule.waitForText("Community carol concert")
        rule.waitForText("Fly-in pancake breakfast")
        rule.waitForText("At airfields nearby")
        // Before the search the langar event must be absent; it shows only after looking near
        // Toronto.
        assertEquals(0, rule.onAllNodes(hasText("Langar and kirtan evening")).fetchSemanticsNodes().size)
        rule.type(0, "Toronto")
        rule.tap("Look near this place")
        rule.waitForText("Langar and kirtan evening")
    }

    @Test
    fun opensAnEventFromALink() {
        start("https://giving-api.example/e/e2")
        rule.waitForText("Harvest supper")
        rule.waitForText("Hosted by Riverside Food Bank")
    }

    @Test
    fun registersSeesTheTicketAndCancelsIt() {
        start()
        rule.waitForText("Community carol concert")
        // Another guest's 20 confirmed seats for e1 are added after the list loads and before the
        // event page opens.
        Stub.table("registrations") += mutableMapOf<String, Any?>("id" to "r9", "event" to "e1", "email" to "lee@donor.example", "quantity" to 20, "status" to "confirmed")
        rule.tap("Community carol concert")
        rule.waitFor(hasText("100"))
        rule.type(1, "Dana Donor")
        rule.type(2, email)
        rule.tap("RSVP")
        rule.waitForText("You're registered.")
        rule.tap("Close")
        rule.tap("Tickets")
        // Tickets asks for sign-in by emailed code; afterwards the new registration shows as 1
        // ticket.
        signIn()
        rule.waitForText("1 ticket")
        rule.tap("Cancel")
        rule.waitForText("No tickets yet.")
    }

    @Test
    fun aFullEventOffersTheWaitlist() {
        start("https://giving-api.example/e/e3")
        rule.waitForText("Join the waitlist")
        rule.type(0, "Dana Donor")
        rule.type(1, email)
        rule.tap("Join the waitlist")
        rule.waitForText("You're on the waitlist.")
        // Event e3 is expected to be full, so the row is stored with status waitlist.
        assertEquals("waitlist", Stub.find("registrations", "email", email)!!["status"])
    }

    @Test
    fun reportsAnEvent() {
        start("https://giving-api.example/e/e1")
        rule.tap("Report this event")
        rule.tap("Spam or a scam")
        rule.waitForText("Thanks. We'll look at it within a day.")
        assertEquals("spam", Stub.table("reports").single()["reason"])
    }

    @Test
    fun setsAPasswordAndSignsInWithIt() {
        start()
        rule.tap("Tickets")
        signIn()
        rule.tap("Account")
        rule.tap("Set a password")
        rule.type(1, "a long enough password")
        rule.tap("Save password")
        rule.waitForText("Done. Use it next time")
        rule.tap("Close")
        rule.tap("Account")
        rule.tap("Sign out")
        // After signing out, password sign-in is chosen over the emailed code, using the password
        // just saved.
        rule.tap("Use my password instead")
        rule.type(1, "a long enough password")
        rule.tap("Sign in")
        rule.waitForText("No tickets yet.")
    }
}
