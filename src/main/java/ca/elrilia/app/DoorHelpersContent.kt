/*
 * Lists the event's door helpers inside a column, each with a Remove action. Tapping Remove passes
 * removeDoorHelper to runDoorHelperAction along with the shared scope and the busy and error
 * states. The host's reply replaces the helpers state, which recomposes the list. An empty list
 * shows a placeholder line, and the explanatory note follows in every case.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.DoorHelpersContent(
    helpers: MutableState<List<DoorHelper>>,
    scope: CoroutineScope,
    host: EventsHost,
    eventId: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    helpers.value.forEach { helper ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(helper.email, color = colors.ink, style = sans(17), modifier = Modifier.weight(1f))
            // Remembered per helper, so recomposition reuses the same click lambda until scope,
            // host, eventId or helper changes.
            val onRemove = remember(scope, host, eventId, helper) {
                {
                    runDoorHelperAction(scope, busy, error) {
                        removeDoorHelper(host, eventId, helper, helpers)
                    }
                }
            }
            Text(
                "Remove",
                color = colors.err,
                style = sans(14, FontWeight.Bold),
                modifier = Modifier.clickableNoRipple(onRemove).padding(8.dp),
            )
        }
    }
    // Checked after the loop, so with no helpers only this placeholder and the note below appear.
    if (helpers.value.isEmpty()) Text("Nobody yet. Only you can scan tickets.", color = colors.muted, style = sans(17))
    Text(
        "Add the email they use in the Elrilia Events app. At the door they open Hosting, then Helping at the door, and scan tickets. They can't edit the event or see payments.",
        color = colors.muted, style = sans(14),
    )
}
