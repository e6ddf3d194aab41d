/*
 * Renders the list of special dates inside a card column, one row per entry with a bold title and
 * a muted date line. When the schedule is editable, each row gets a Remove action that passes the
 * API call to the caller-supplied run function together with the screen's scope, session, refresh
 * counter and error holder. The Add button only sets the shared addingDate flag. A closing hint
 * line changes wording with the worship flag.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.SpecialDatesCardContent(
    schedule: ScheduleData,
    scope: CoroutineScope,
    session: AdminSession,
    refresh: MutableIntState,
    error: MutableState<String?>,
    addingDate: MutableState<Boolean>,
    // Runs an API call with the screen's scope, session and refresh/error state.
    run: (CoroutineScope, AdminSession, MutableIntState, MutableState<String?>, suspend (ChurchApi) -> Unit) -> Unit,
) {
    // An empty list shows this placeholder, but the Add button and hint below still render.
    if (schedule.dates.isEmpty()) {
        Text("None coming up.", color = colors.muted, style = sans(17))
    }
    for (date in schedule.dates) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Any entry with a non-null cancels shows as closed regardless of its label; a
                // null label gives an empty title.
                Text(
                    if (date.cancels != null) "Closed or cancelled" else date.label ?: "",
                    color = colors.ink,
                    style = sans(17, FontWeight.Bold),
                )
                // A time is appended through clock, so a date with a time reads as the date, then
                // " at ", then the formatted time; without a time only the date shows.
                Text(
                    date.date + (date.time?.let { " at ${clock(it)}" } ?: ""),
                    color = colors.muted,
                    style = sans(17),
                )
            }
            if (schedule.canEdit) {
                Text(
                    "Remove",
                    Modifier
                        .clickableNoRipple {
                            // The lambda captures this row's date, so each Remove deletes its own
                            // entry.
                            run(scope, session, refresh, error) { api -> api.removeDate(date) }
                        }
                        .padding(8.dp),
                    color = colors.err,
                    style = sans(14, FontWeight.Bold),
                )
            }
        }
    }
    if (schedule.canEdit) {
        // Only sets the flag to true; nothing in this function resets it.
        Tap("Add a special date") { addingDate.value = true }
    }
    Text(
        if (schedule.worship) "Christmas, Easter, Diwali, Eid, or a week you're closed."
        else "Holidays, special events, or a week you're closed.",
        color = colors.muted,
        style = sans(14),
    )
}
