/*
 * Covers the Host tab for a signed-in organizer: drafting and publishing an event, reminding group
 * members, a door helper's check-in and hosting for an organization. The potluck helper seeds a
 * published event he1 owned by person:p2 with one confirmed registration for two under the door
 * code K7QX2M, and host signs in and waits for the Host home before any test step. Rows are
 * inserted directly into Stub tables mid-test to stand for things that happen outside the app, and
 * assertions then read the tables back.
 */
package ca.elrilia.app.events

import androidx.compose.ui.test.hasText
import ca.elrilia.app.appRule
import ca.elrilia.app.signInByCode
import ca.elrilia.app.tap
import ca.elrilia.app.type
import ca.elrilia.app.waitForText
import ca.elrilia.stub.Stub
import ca.elrilia.stub.StubRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The events app's Host tab: an organizer's events, the door, hosting for an organization. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class HostTest {
    /**
     * Order 0 runs StubRule outside the app rule, so the tables exist before the activity starts.
     */
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    /** Omar's potluck, with Dana's ticket for two. */
    private fun potluck(extra: Map<String, Any?> = emptyMap()) {
        // extra is merged in last, so a caller can add fields such as groupId or replace any
        // default field.
        Stub.table("events") += mutableMapOf<String, Any?>("id" to "he1", "title" to "Spring potluck", "startsAt" to "2027-05-01T22:00:00Z",
            "timeZone" to "America/Toronto", "venueName" to "Trinity Community Hall", "venueAddress" to "30 King St W, Toronto",
            "status" to "published", "owner" to "person:p2", "hostName" to "Omar Host").apply { putAll(extra) }
        Stub.table("registrations") += mutableMapOf<String, Any?>("id" to "hr1", "event" to "he1", "email" to "dana@donor.example",
            "name" to "Dana Donor", "quantity" to 2, "status" to "confirmed", "code" to "K7QX2M")
    }

    /**
     * Waiting for New event makes sure the signed-in Host home has loaded before a test taps
     * anything on it.
     */
    private fun host(email: String) {
        rule.tap("Host")
        rule.signInByCode(email)
        rule.waitForText("New event")
    }

    @Test
    fun createsADraftThenPublishesIt() {
        host("omar@host.example")
        rule.tap("New event")
        rule.type(0, "Pancake breakfast")
        rule.type(4, "Riverside")
        rule.tap("Riverside Park Pavilion")
        rule.tap("Tickets")
        // Sets the ticket price to 12; the $24 checked at the end is two paid tickets at this
        // price.
        rule.type(7, "12")
        rule.tap("Save draft")
        // The draft is saved once the Save draft button is gone, which means the form has closed.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Save draft")).fetchSemanticsNodes().isEmpty() }
        rule.tap("Pancake breakfast")
        rule.waitForText("Draft")
        rule.tap("Edit")
        rule.tap("Publish")
        rule.waitForText("Live")
        val ev = Stub.table("events").first { it["title"] == "Pancake breakfast" }
        // The published event must carry the signed-in person's owner key and host name, not just
        // the title that was typed.
        assertEquals(listOf("person:p2", "Omar Host", "published"), listOf(ev["owner"], ev["hostName"], ev["status"]))
        // Ann registers two and pays by card; Lee's unpaid ticket adds nothing to Collected.
        rule.tap("Preview event page")
        rule.tap("+")
        rule.type(0, "Ann Guest")
        rule.type(1, "ann@guest.example")
        rule.tap("Register")
        rule.waitForText("You're registered.")
        // Marking the new registration paid makes its two tickets count toward Collected.
        Stub.find("registrations", "email", "ann@guest.example")!!["paid"] = true
        // This row has no paid key, so it is the unpaid ticket the comment above refers to; it is
        // worth 1200 cents.
        Stub.table("registrations") += mutableMapOf<String, Any?>("id" to "hr2", "event" to ev["id"], "name" to "Lee Chen", "quantity" to 1,
            "status" to "confirmed", "amountCents" to 1200)
        rule.tap("Close")
        // Collected is 2 × $12 = $24 from the paid registration; if the unpaid 1200 cents counted,
        // it would read $36.
        rule.waitForText("$24")
    }

    @Test
    fun remindsTheGroupMembersWhoHaventAnswered() {
        // Of the three members, p2 owns the event and p1, the signed-in donor from the other
        // tests, already has a confirmed registration through potluck, which leaves p3 as the one
        // person reminded, hence the count of 1.
        Stub.table("groups") += mutableMapOf<String, Any?>("id" to "hg1", "name" to "Supper club",
            "members" to listOf(mapOf("person" to "p2", "role" to "owner"), mapOf("person" to "p1", "role" to "member"), mapOf("person" to "p3", "role" to "member")))
        // p3 needs a people row with an email so the reminder has somewhere to go and lastMail can
        // find it.
        Stub.table("people") += mutableMapOf<String, Any?>("id" to "p3", "email" to "ann@guest.example", "name" to "Ann Guest")
        potluck(mapOf("groupId" to "hg1"))
        host("omar@host.example")
        rule.tap("Spring potluck")
        rule.tap("Remind people who haven't answered")
        rule.waitForText("Reminder sent to 1 people.")
        assertEquals("Are you coming to Spring potluck?", Stub.lastMail("ann@guest.example").subject)
    }

    @Test
    fun aDoorHelperChecksSomeoneInThenStopsHelping() {
        potluck()
        // A helpers row matching the signed-in email is what puts he1 under Helping at the door
        // for someone who does not own it.
        Stub.table("helpers") += mutableMapOf<String, Any?>("id" to "hh1", "event" to "he1", "email" to "dana@donor.example")
        host("dana@donor.example")
        rule.waitForText("Helping at the door")
        rule.tap("Check people in")
        rule.type(0, "K7QX2M")
        rule.tap("Check in")
        // ×2 comes from the registration's quantity of 2, found by its door code.
        rule.waitForText("Dana Donor ×2 is checked in.")
        rule.tap("Back")
        rule.tap("Stop helping")
        // Once the person stops helping, the event no longer shows anywhere on the Host home.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Spring potluck")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun hostsForAnOrganizationWithAChurchToken() {
        // An admin staff row for church c1 gives the signed-in person the St Mary's Church entry
        // on the Host home.
        Stub.table("staff") += mutableMapOf<String, Any?>("id" to "hs1", "email" to "omar@host.example", "name" to "Omar Host", "church" to "c1", "role" to "admin")
        host("omar@host.example")
        rule.tap("St Mary's Church")
        rule.waitForText("Organization events")
        rule.tap("New event")
        rule.type(0, "Choir practice")
        rule.type(3, "Trinity Bell")
        rule.tap("Trinity Bellwoods Park")
        rule.tap("Publish")
        rule.waitUntil(10_000) { Stub.table("events").any { it["title"] == "Choir practice" } }
        // Events created under the organization are owned as church:c1, where personal ones are
        // owned as person:p2.
        assertEquals("church:c1", Stub.table("events").first { it["title"] == "Choir practice" }["owner"])
    }

    @Test
    fun opensTheWebVersionSignedIn() {
        host("omar@host.example")
        rule.tap("Open the web version")
        // peekNextStartedActivity leaves the intent in Robolectric's queue, so nextStartedActivity
        // in the next line can still take it.
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        // Only the prefix is compared, so the once value on the sign-in link is left unchecked.
        assertTrue(shadowOf(rule.activity).nextStartedActivity.dataString!!.startsWith("https://giving.example/signin?once="))
    }
}
