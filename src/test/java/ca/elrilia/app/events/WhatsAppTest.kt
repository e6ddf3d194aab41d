/*
 * Covers an organizer's WhatsApp screen reached from the Host tab: linking by pairing code,
 * picking a group, a failed QR request, disconnecting and managing an event's contact numbers.
 * host signs in and waits for the Host home; link reads the waLinks row for person:p2, which the
 * tests use both to finish pairing and to check what was saved. WhatsAppArea.pair acts on the
 * server side between the screen's request for a code and its wait for the linked state.
 */
package ca.elrilia.app.events

import androidx.compose.ui.test.onNodeWithText
import ca.elrilia.app.appRule
import ca.elrilia.app.offline
import ca.elrilia.app.signInByCode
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

/** An organizer's WhatsApp from the Host tab: link it, choose a group, disconnect; an event's contacts. */
@RunWith(RobolectricTestRunner::class)
class WhatsAppTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    private fun host() {
        rule.tap("Host")
        rule.signInByCode("omar@host.example")
        rule.waitForText("New event")
    }

    /**
     * The !! makes the test fail at once if no link row exists for person:p2.
     */
    private fun link() = Stub.find("waLinks", "owner", "person:p2")!!

    // On a tall screen the add-a-group dialog never settles under Robolectric, so linking runs on the default one.
    @Test
    fun linksByPairingCodeAndChoosesAGroup() {
        host()
        rule.tap("WhatsApp")
        rule.type(0, "+1 780 555 0100")
        rule.tap("Get my link code")
        // Waiting for the WAPC- prefix means the code has been issued and stored in the link row
        // before it is read.
        rule.waitForText("WAPC-")
        // Pairs the very code the screen was given, taken from the stored link row.
        WhatsAppArea.pair(link()["code"] as String)
        // Moves the Compose main clock 5 seconds ahead so time-driven work on the screen runs
        // before the wait for the linked state.
        rule.mainClock.advanceTimeBy(5_000)
        rule.waitForText("Linked to +1 780 555 0100")
        rule.tap("Add a group")
        rule.waitForText("Choir")
        rule.tap("Choir")
        rule.waitForText("Group added.")
        // Adding Choir stores that group's id in the link's selected list, and it must be the only
        // entry.
        assertEquals(listOf("120363041000003@g.us"), link()["selected"])
    }

    @Test
    fun aQrCodeThatCantBeHadLetsYouTryAgain() {
        host()
        rule.tap("WhatsApp")
        rule.waitForText("Show a QR code instead")
        // With the connection down, the QR request fails with an error, and the button must still
        // be there so it can be tried again.
        offline {
            rule.tap("Show a QR code instead")
            rule.waitForText("Couldn't reach Elrilia.")
            rule.onNodeWithText("Show a QR code instead").assertExists()
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    fun disconnects() {
        // A WORKING link seeded up front opens the screen in its linked state with a Disconnect
        // button.
        Stub.table("waLinks") += mutableMapOf<String, Any?>("owner" to "person:p2", "status" to "WORKING", "phone" to "+1 780 555 0100")
        host()
        rule.tap("WhatsApp")
        rule.tap("Disconnect WhatsApp")
        rule.waitForText("You'd need to scan")
        rule.tap("Disconnect")
        rule.waitForText("Get my link code")
        // Disconnecting keeps the link row and sets its status to STOPPED, which is why Get my
        // link code shows again.
        assertEquals("STOPPED", link()["status"])
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    fun addsAndRemovesAContact() {
        Stub.table("events") += mutableMapOf<String, Any?>("id" to "he1", "title" to "Spring potluck", "startsAt" to "2027-05-01T22:00:00Z",
            "timeZone" to "America/Toronto", "status" to "published", "owner" to "person:p2", "hostName" to "Omar Host")
        host()
        rule.tap("Spring potluck")
        rule.tap("WhatsApp contacts")
        rule.waitForText("No numbers yet.")
        rule.type(0, "Ann Guest")
        rule.type(1, "+1 780 555 0199")
        rule.tap("Save number")
        rule.waitForText("+1 780 555 0199")
        rule.tap("Remove")
        rule.waitForText("No numbers yet.")
        // Removing the number deletes its row, leaving the table empty.
        assertEquals(0, Stub.table("waContacts").size)
    }
}
