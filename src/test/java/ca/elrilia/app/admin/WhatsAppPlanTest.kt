/*
 * Tests an event's WhatsApp message and poll with a seeded Christmas concert, a WORKING link for
 * church c1 and one selected chat. openPlan can also seed a saved plan, adding the event, chat and
 * an empty votes map to it. One test saves and sends the message, the other sends a poll and reads
 * back votes cast through WhatsAppArea.
 */
package ca.elrilia.app.admin

import ca.elrilia.app.appRule
import ca.elrilia.app.signInAdmin
import ca.elrilia.app.tap
import ca.elrilia.app.type
import ca.elrilia.app.waitForText
import ca.elrilia.stub.Stub
import ca.elrilia.stub.StubRule
import ca.elrilia.stub.WhatsAppArea
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An organization event's WhatsApp message and poll, with the organization's WhatsApp linked and Choir chosen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class WhatsAppPlanTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    /**
     * The same chat id is selected in the link and set on any seeded plan, so both refer to one
     * chat.
     */
    private val choir = "120363041000003@g.us"

    private fun openPlan(plan: Map<String, Any?>? = null) {
        Stub.table("events") += mutableMapOf<String, Any?>("id" to "he1", "title" to "Christmas concert", "startsAt" to "2027-12-20T00:00:00Z",
            "timeZone" to "America/Toronto", "venueName" to "St Mary's Church", "status" to "published", "owner" to "church:c1",
            "hostName" to "St Mary's Church", "url" to "https://giving-api.example/e/he1")
        Stub.table("waLinks") += mutableMapOf<String, Any?>("owner" to "church:c1", "status" to "WORKING", "phone" to "+1 416 555 0100", "selected" to listOf(choir))
        // Keys of the given plan are kept and event, chatId and votes are added on top; with null
        // no plan is seeded.
        plan?.let { Stub.table("waPlans") += (it + mapOf("event" to "he1", "chatId" to choir, "votes" to mutableMapOf<String, Any?>())).toMutableMap() }
        rule.signInAdmin()
        rule.tap("Events")
        rule.tap("Christmas concert")
        rule.tap("WhatsApp group (message and poll)")
        rule.waitForText("Choir")
    }

    @Test
    fun plansTheMessageAndSendsItNow() {
        openPlan()
        rule.tap("Save")
        rule.waitForText("Saved.")
        rule.tap("Send now")
        rule.tap("Send")
        rule.waitForText("Already sent for this date")
        val sent = Stub.table("waSent").single()
        // startsAt 2027-12-20T00:00Z is 7:00 PM on Sun, Dec 19 in America/Toronto, so the text
        // carries the local date, venue and event url.
        assertEquals(listOf(choir, "Christmas concert is on Sun, Dec 19, 7:00 PM at St Mary's Church. Sign up: https://giving-api.example/e/he1"),
            listOf(sent["chatId"], sent["text"]))
    }

    @Test
    fun startsANewPollAndReadsItsTally() {
        openPlan(mapOf("template" to "{title}", "leadMinutes" to 1440, "poll" to true, "pollOptions" to listOf("Coming", "Not this time")))
        rule.tap("Send a new poll")
        rule.tap("New poll")
        rule.waitForText("Poll sent.")
        WhatsAppArea.vote("he1", "+14165550111", "Coming")
        WhatsAppArea.vote("he1", "+14165550112", "Coming")
        WhatsAppArea.vote("he1", "+14165550113", "Not this time")
        rule.tap("Back")
        rule.tap("WhatsApp group (message and poll)")
        // Three votes, two of them Coming, must read as 2 across 3 answers.
        rule.waitForText("2 across 3 answers")
    }
}
