/*
 * Searches organizations in a city and saves one to the person's places; the check reads the saved
 * list back through ChurchStore.
 */
package ca.elrilia.app.events

import ca.elrilia.app.ChurchStore
import ca.elrilia.app.appRule
import ca.elrilia.app.tap
import ca.elrilia.app.type
import ca.elrilia.app.waitForText
import ca.elrilia.stub.StubRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OrganizationsTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()

    @Test
    fun makesAnOrganizationOneOfMyPlaces() {
        rule.tap("Organizations")
        rule.type(0, "Toronto")
        rule.tap("Search")
        rule.tap("Make it one of my places")
        rule.waitForText("Saved")
        // A new ChurchStore is built on each poll, so the wait ends only when an entry with slug
        // st-marys can be read back.
        rule.waitUntil(10_000) { ChurchStore(RuntimeEnvironment.getApplication()).churches.any { it.slug == "st-marys" } }
    }
}
