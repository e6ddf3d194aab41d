/*
 * Covers saved places: adding one, arming and firing its reminder, opening a gift from the
 * notification, removing it, search order, the Events shortcut and city search. The reminder test
 * drives Robolectric's alarm and notification shadows by hand: it waits for the alarm, fires it,
 * runs the main looper, then delivers the notification's intent to the activity. top reads a
 * node's vertical position so ordering tests can compare two rows.
 */
package ca.elrilia.app.giving

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.platform.app.InstrumentationRegistry
import ca.elrilia.app.appRule
import ca.elrilia.app.tap
import ca.elrilia.app.type
import ca.elrilia.app.waitFor
import ca.elrilia.app.waitForText
import ca.elrilia.stub.StubRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlacesTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val rule = appRule()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A smaller y is higher on screen; onNodeWithText fails if the text matches more than one
     * node.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test
    fun savesAPlaceArmsItsReminderOpensGiveFromItAndRemovesIt() {
        // Granting the permission lets the reminder post its notification on Android versions that
        // require it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.tap("Church")
        rule.tap("Find my church")
        rule.type(0, "Mary")
        rule.tap("St Mary's Church")
        rule.waitForText("Add another place")
        rule.tap("St Mary's Church")
        rule.waitForText("We gather every Sunday.")
        // onNode fails unless exactly one toggleable node exists, here the reminder switch.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        rule.waitUntil { alarms.scheduledAlarms.size == 1 }
        // Firing the alarm only queues its work; idling the main looper runs it so the
        // notification exists before it is read.
        alarms.fireAlarm(alarms.scheduledAlarms[0])
        shadowOf(Looper.getMainLooper()).idle()
        // single() also checks that exactly one notification was posted.
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val open = shadowOf(note.contentIntent).savedIntent
        // Delivering the saved intent as a new intent on the UI thread imitates tapping the
        // notification while the app is open.
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, open) }
        rule.waitForText("Your gift")
        rule.tap("Cancel")
        rule.tap("Remove from my places")
        rule.waitForText("Find my church")
        // Removing the place must also cancel its reminder, leaving no alarm scheduled.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun searchKeepsTheServersOrderUnlessAKindIsPreferred() {
        rule.tap("Not now")
        rule.tap("Find my place of worship")
        rule.waitForText("St Paul's Chapel")
        // With no preferred kind, St Mary's stays above St Paul's as the search results list them.
        assertTrue(top("St Mary's Church") < top("St Paul's Chapel"))
        rule.tap("Close")
        rule.onNodeWithContentDescription("Where do you give?").performClick()
        rule.tap("Gurdwara")
        rule.tap("Find my gurdwara")
        rule.waitForText("St Paul's Chapel")
        // After Gurdwara is chosen as the preferred kind, Guru Nanak Gurdwara moves above St
        // Mary's Church.
        assertTrue(top("Guru Nanak Gurdwara") < top("St Mary's Church"))
    }

    @Test
    fun choosingEventsOpensTheEventsTab() {
        rule.tap("Events near me")
        rule.waitFor(hasText("Events") and isSelected())
        // Events being selected and no My places text left shows the tab switched rather than
        // stacking a screen.
        assertEquals(0, rule.onAllNodes(hasText("My places")).fetchSemanticsNodes().size)
    }

    @Test
    fun findsOrganizationsInACity() {
        rule.tap("Not now")
        rule.tap("Find an organization")
        rule.type(0, "Toronto")
        rule.tap("Search")
        rule.waitForText("Holy Trinity Anglican")
        rule.waitForText("Sun 10:30")
        rule.waitForText("St Mary's Church")
    }
}
