/*
 * Tests the admin Events tab against a concert owned by church:c1 with one confirmed registration
 * for three. openEvent writes both rows before signing in, so the tab loads them, then opens the
 * given item. Tests create, edit, cancel and remove events, check a ticket in, handle walk-ins and
 * door helpers, and read results from the screen, Stub tables and the last mail.
 */
package ca.elrilia.app.admin

import android.content.pm.PackageManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import ca.elrilia.app.appRule
import ca.elrilia.app.signInAdmin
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The admin app's Events tab: an organization's events through the admin token. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class AdminEventsTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    /** Signs in, adds St Mary's concert with Dana's ticket for three, and opens [title] on the Events tab. */
    private fun openEvent(title: String) {
        // startsAt is stored in UTC, with America/Toronto as the zone for showing it.
        Stub.table("events") += mutableMapOf<String, Any?>("id" to "he1", "title" to "Christmas concert", "startsAt" to "2027-12-20T00:00:00Z",
            "timeZone" to "America/Toronto", "venueName" to "St Mary's Church", "venueAddress" to "12 Queen St, Toronto",
            "status" to "published", "owner" to "church:c1", "hostName" to "St Mary's Church")
        // Quantity 3 is why the check-in message reads ×3, and code C4RL9P is typed in lower case
        // further down.
        Stub.table("registrations") += mutableMapOf<String, Any?>("id" to "hr1", "event" to "he1", "email" to "dana@donor.example",
            "name" to "Dana Donor", "quantity" to 3, "status" to "confirmed", "code" to "C4RL9P")
        rule.signInAdmin()
        rule.tap("Events")
        rule.tap(title)
    }

    /**
     * The opposite of waitForText: waits up to ten seconds until no node contains the text.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun createsAnEventWithAPlaceFromTheSearchAndListsIt() {
        openEvent("New event")
        rule.type(0, "Parish picnic")
        // A partial name goes into field 3; tapping the suggestion Trinity Community Hall sets the
        // venue whose address is then stored as venueAddress.
        rule.type(3, "Trinity Comm")
        rule.tap("Trinity Community Hall")
        rule.tap("Publish")
        // The save happens asynchronously, so the table is polled before the row is read.
        rule.waitUntil(10_000) { Stub.table("events").any { it["title"] == "Parish picnic" } }
        val ev = Stub.table("events").first { it["title"] == "Parish picnic" }
        assertEquals(listOf("church:c1", "30 King St W, Toronto, ON", "published"), listOf(ev["owner"], ev["venueAddress"], ev["status"]))
    }

    @Test
    fun editsAnEvent() {
        openEvent("Christmas concert")
        rule.tap("Edit")
        // Replaces the whole title; type would append to the text already there.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Christmas concert with choir")
        rule.tap("Save changes")
        rule.waitForText("Christmas concert with choir")
    }

    @Test
    fun cancelsThenRemovesAnEvent() {
        openEvent("Christmas concert")
        rule.tap("Edit")
        rule.tap("Cancel event")
        rule.tap("Cancel it")
        rule.waitForText("Cancelled")
        // Cancelling mails the registered guest with the event title in the subject.
        assertEquals("Cancelled: Christmas concert", Stub.lastMail("dana@donor.example").subject)
        rule.tap("Edit")
        rule.tap("Remove event")
        rule.tap("Remove")
        gone("Christmas concert")
    }

    @Test
    fun checksATicketInOnceThenSaysWhenItWas() {
        openEvent("Christmas concert")
        rule.tap("Check people in at the door")
        val ask = shadowOf(rule.activity).lastRequestedPermission
        // Answers the permission request the screen made with a denial, leaving the typed-code
        // path.
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)) }
        // The stored code is C4RL9P, so this lower-case entry only succeeds if the lookup ignores
        // case.
        rule.type(0, "c4rl9p")
        rule.tap("Check in")
        rule.waitForText("Dana Donor ×3 is checked in.")
        // The same ticket a second time must report when it was checked in, not check it in again.
        rule.tap("Check in")
        rule.waitForText("Dana Donor ×3 was already checked in at")
    }

    @Test
    fun addsAndRemovesAWalkIn() {
        openEvent("Christmas concert")
        rule.tap("Let someone in without a ticket")
        rule.type(0, "Sam Walker")
        rule.tap("+")
        rule.tap("Let them in")
        rule.waitForText("Sam Walker ×2 is in.")
        rule.tap("Remove")
        gone("Let in at the door")
        // Removing the walk-in deletes its registration, leaving only the seeded hr1 for he1.
        assertEquals(listOf("hr1"), Stub.table("registrations").filter { it["event"] == "he1" }.map { it["id"] })
    }

    @Test
    fun addsAndRemovesADoorHelper() {
        openEvent("Christmas concert")
        rule.tap("Door helpers")
        rule.type(0, "sam@helper.example")
        rule.tap("Add")
        rule.waitForText("sam@helper.example")
        rule.tap("Remove")
        rule.waitForText("Nobody yet.")
    }
}
