/*
 * Exercises the groups screens from the Host tab end to end under Robolectric: each test seeds
 * rows into Stub tables, signs in and opens Groups through openGroups, taps through the screens,
 * then waits for on-screen text or reads the tables back to check what was saved. The rule orders
 * make StubRule wrap the app rule, so seeded rows exist before the app first loads. The choir
 * helper gives every test the same group id g1 and code SING42, so seeded events and lookups can
 * refer to it.
 */
package ca.elrilia.app.events

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import ca.elrilia.app.appRule
import ca.elrilia.app.signInByCode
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

@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    /**
     * A lower order makes this the outer rule in JUnit, so StubRule starts before the app rule
     * launches the activity and stops after it.
     */
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    /** The group Choir (code SING42) with these (person id, role) members. */
    private fun choir(vararg members: Pair<String, String>) = mutableMapOf<String, Any?>(
        "id" to "g1", "name" to "Choir", "code" to "SING42",
        "members" to members.map { (p, r) -> mutableMapOf<String, Any?>("person" to p, "role" to r) }.toMutableList(),
    ).also { Stub.table("groups") += it }

    /** Signs in as Dana and opens Groups from the Host tab. */
    private fun openGroups() {
        rule.tap("Host")
        rule.signInByCode("dana@donor.example")
        rule.tap("Groups")
    }

    @Test
    fun createsAGroupAndAsksToJoinAnotherByItsCode() {
        // Another person owns the seeded Choir here, so entering its code ends in a join request,
        // shown as Asked to join, rather than membership.
        choir("p2" to "owner")
        openGroups()
        rule.type(0, "Book club")
        rule.tap("Create group")
        rule.waitForText("It's only you so far")
        rule.tap("New event in this group")
        rule.type(0, "Book night")
        rule.type(4, "Riverside")
        rule.tap("Riverside Park Pavilion")
        rule.tap("Publish")
        rule.waitForText("Your family's answer")
        rule.tap("Back")
        // The freshly created group lists the signed-in person as its only member and owner, and
        // stays so after the event is published in it.
        rule.waitForText("Owner · 1 members")
        rule.type(2, "nope")
        rule.tap("Join")
        rule.waitForText("No group has that code.")
        // performTextReplacement clears the third text-accepting node before typing, so the wrong
        // code is replaced rather than extended; the lowercase code must still find SING42, so
        // this step checks that code lookup ignores case.
        rule.onAllNodes(hasSetTextAction())[2].performTextReplacement("sing42")
        rule.tap("Join")
        rule.waitForText("Asked to join Choir")
        rule.waitForText("Asked to join")
    }

    @Test
    fun letsARequestInHandsOverAndLeaves() {
        // The pending request from p2 is what Let in admits; the signed-in p1 then promotes p2,
        // hands over ownership and leaves.
        choir("p1" to "owner").also { it["requests"] = mutableListOf(mutableMapOf<String, Any?>("id" to "r1", "person" to "p2")) }
        openGroups()
        rule.tap("Choir")
        rule.tap("Let in")
        rule.tap("Options")
        rule.tap("Make admin")
        rule.tap("Options")
        // Make member only appears once p2 is an admin, so this wait confirms the promotion before
        // the handover.
        rule.waitForText("Make member")
        rule.tap("Choose successor")
        rule.tap("Hand over")
        rule.waitForText("Admin · 2 members")
        rule.tap("Leave group")
        rule.tap("Leave")
        rule.waitForText("You're not in any groups yet.")
        // The whole member list is compared, so p1 must be gone, p2's role must be owner, and each
        // member map must hold only person and role.
        assertEquals(listOf(mapOf("person" to "p2", "role" to "owner")), Stub.find("groups", "id", "g1")!!["members"])
    }

    @Test
    fun startsAPollVotesAndClosesIt() {
        choir("p1" to "owner")
        openGroups()
        rule.tap("Choir")
        rule.type(0, "Which night?")
        // The newline splits the answer into two options, Tuesday and Thursday; Tuesday, listed
        // first, is the one the Vote tap picks, as the next wait shows.
        rule.type(1, "Tuesday\nThursday")
        rule.tap("Start poll")
        rule.tap("Vote")
        rule.waitForText("Tuesday · your vote")
        rule.tap("Close poll")
        rule.waitForText("Which night? · closed")
    }

    @Test
    fun answersForTheFamily() {
        choir("p2" to "owner", "p1" to "member")
        // The event belongs to group g1 and carries two ticket groups, Adults and Children, so the
        // family-answer form starts with a zero count for each.
        Stub.table("events") += mutableMapOf<String, Any?>(
            "id" to "eg1", "title" to "Choir picnic", "startsAt" to "2027-06-01T16:00:00Z", "status" to "published",
            "groupId" to "g1", "owner" to "person:p2", "groups" to listOf(mapOf("id" to "a", "label" to "Adults"), mapOf("id" to "k", "label" to "Children")),
        )
        openGroups()
        rule.tap("Choir")
        rule.tap("Your family's answer")
        rule.waitForText("Adults: 0")
        // One tap on + raises Adults from 0 to 1, which is saved as the registration's quantity of
        // 1.
        rule.tap("+")
        rule.tap("We're coming")
        rule.waitForText("Thanks, your answer is saved.")
        val reg = Stub.find("registrations", "event", "eg1")!!
        // Packing both values into one list checks quantity and status in a single assertion.
        assertEquals(listOf(1, "confirmed"), listOf(reg["quantity"], reg["status"]))
    }
}
