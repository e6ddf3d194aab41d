/*
 * Renders the body of the weekly schedule card inside a column supplied by the caller, reading the
 * weekly entries and the worship and canEdit flags from the data object. Each weekly entry becomes
 * a row with its label, a day, time and language line, and an optional note. When editing is
 * allowed, each row gets a Remove action that runs the entry's removal through runScheduleAction,
 * and an add button sets the adding flag. The class keeps no state of its own and changes only the
 * three state holders it was given.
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

/** Body of the weekly schedule card: lists the weekly times, with remove and add actions when editing is allowed. */
internal class WeeklyTimesCardContent(
    private val d: ScheduleData,
    private val scope: CoroutineScope,
    private val session: AdminSession,
    private val refresh: MutableIntState,
    private val error: MutableState<String?>,
    private val addingWeekly: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(formCard: ColumnScope) {
        // Runs the body with formCard as the receiver, so every child is placed in the caller's
        // column.
        formCard.run {
            // The placeholder shows only when the list is empty, and its noun follows the worship
            // flag: when worship is true the text reads "Add your first service."
            if (d.weekly.isEmpty()) {
                Text(
                    text = "Nothing yet. Add your first " + (if (d.worship) "service" else "activity") + ".",
                    style = sans(17),
                    color = colors.muted
                )
            }
            for (t in d.weekly) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the text column the width left over after the Remove
                    // action, which keeps that action at the row's right edge.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Text(
                            text = t.label,
                            style = sans(17, FontWeight.Bold),
                            color = colors.ink
                        )
                        // The weekday is taken modulo 7 to index the day names, so 8 picks index
                        // 1. A language of "fr" appends " · fr", while a null or empty language
                        // adds nothing because orEmpty turns the null into "".
                        Text(
                            text = dayNames[t.weekday % 7] + " at " + clock(t.time) + t.language
                                ?.takeIf { it.isNotEmpty() }
                                ?.let { " · $it" }
                                .orEmpty(),
                            style = sans(17),
                            color = colors.muted
                        )
                        // The note line appears only when the note is neither null nor empty.
                        t.note?.takeIf { it.isNotEmpty() }?.let { n ->
                            Text(
                                text = n,
                                style = sans(15),
                                color = colors.muted
                            )
                        }
                    }
                    // The Remove action passes this row's time to serviceTimeRemove through the api
                    // that runScheduleAction hands to the block.
                    if (d.canEdit) {
                        Text(
                            text = "Remove",
                            style = sans(14, FontWeight.Bold),
                            color = colors.err,
                            modifier = Modifier.clickableNoRipple(
                                { runScheduleAction(scope, session, refresh, error) { api ->
                                    serviceTimeRemove(
                                        api,
                                        t
                                    )
                                } },
                            ).padding(8.dp)
                        )
                    }
                }
            }
            // The add button only sets addingWeekly to true, and whatever reads that state decides
            // what happens next.
            if (d.canEdit) {
                Tap(
                    "Add every week",
                    onClick = { addingWeekly.value = true }
                )
            }
        }
    }
}
