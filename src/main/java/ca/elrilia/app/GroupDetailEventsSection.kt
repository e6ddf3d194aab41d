/*
 * Draws the events card of a group's detail screen, acting only by writing to state holders that
 * the caller passes in. Tapping an event stores it in openEvent, the new-event button sets
 * creating to true, and the answer link stores the event in familyFor. Nothing here reads those
 * values back, so whatever follows a tap depends on whoever observes them.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The events card of a group's detail screen: each event opens on tap, and the
 *  published events of a live group also offer the family's answer. */
internal class GroupDetailEventsSection(
    private val manages: Boolean,
    private val g: GroupDetail,
    private val creating: MutableState<Boolean>,
    private val openEvent: MutableState<EventItem?>,
    private val familyFor: MutableState<EventItem?>,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Both conditions are needed: a manager of a group that is not live sees no create button.
        val manageHere = manages && g.isLive
        if (manageHere) {
            SecondaryButton("New event in this group", onClick = { creating.value = true })
        }
        if (g.events.isEmpty()) {
            Text("No events in this group yet.", color = colors.muted, style = sans(17))
        }
        // An empty list shows only the placeholder text above; otherwise each event gets a
        // tappable block with its title and time.
        g.events.forEach { e ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickableNoRipple { openEvent.value = e },
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(e.title, color = colors.ink, style = sans(17, FontWeight.Bold))
                Text(e.whenText(), color = colors.muted, style = sans(15))
            }
            // This check ignores manages, so any viewer of a live group gets the link, but only
            // under events whose status is exactly "published".
            if (g.isLive && e.status == "published") {
                Tap("Your family's answer") { familyFor.value = e }
            }
        }
    }
}
