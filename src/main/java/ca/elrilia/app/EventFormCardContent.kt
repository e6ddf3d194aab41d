/*
 * Builds the body of an event-editing card: a start date-time row, a switch for whether the event
 * has an end, and an end row shown only while that switch is on. Each edit writes a modified copy
 * of the whole draft back into the MutableState, so the new value triggers recomposition.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal fun eventFormCardContent(draft: MutableState<EventDraft>): @Composable ColumnScope.() -> Unit = {
    DateTimeRow("Starts", draft.value.start, draft.value.timeZone) { draft.value = draft.value.copy(start = it) }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Add an end time", style = sans(17), color = colors.ink)
        Switch(
            checked = draft.value.hasEnd,
            onCheckedChange = { draft.value = draft.value.copy(hasEnd = it) },
            colors = SwitchDefaults.colors(
                checkedTrackColor = colors.brand,
            ),
        )
    }
    if (draft.value.hasEnd) {
        // Turning the switch off only hides this row; the draft keeps its previous end value, so
        // it reappears unchanged when the switch is turned back on.
        DateTimeRow("Ends", draft.value.end, draft.value.timeZone) { draft.value = draft.value.copy(end = it) }
    }
}
