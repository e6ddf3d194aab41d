/*
 * Renders the add-date form as a card body whose inputs all read from and write to the
 * MutableState holders passed in, so the caller owns every value and sees each edit at once.
 * Invoking the object draws a date row that opens a native picker and a two-way choice that sets
 * closed. It then shows either a radio list that stores the cancelled weekly time's id, or time
 * and label inputs. Values typed in the hidden mode stay in their states.
 */
package ca.elrilia.app

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate

// ════════════════════════════════════════════════════════════════════════════
// ADD-DATE CARD (one extra time on a chosen date, or cancel a weekly one)
//
// The "closed" choice switches the form between picking a weekly time to
// cancel and entering the time and label of an extra one.
// ════════════════════════════════════════════════════════════════════════════

class AddDateFormCardContent(
    val worship: Boolean, val weekly: List<ServiceTime>, val ctx: Context,
    val date: MutableState<LocalDate>, val closed: MutableState<Boolean>,
    val cancels: MutableState<String?>, val hour: MutableIntState,
    val minute: MutableIntState, val label: MutableState<String>, val note: MutableState<String>
) {
    /**
     * Opens the system dialog at the currently chosen date; the callback writes the picked day
     * straight into date.
     */
    private fun showDatePicker() {
        // The dialog counts months from 0 and LocalDate from 1, so March goes in as 2 and the
        // callback adds 1 back.
        val d = DatePickerDialog(ctx,
            { _, y, m, dd -> date.value = LocalDate.of(y, m + 1, dd) },
            date.value.year, date.value.monthValue - 1, date.value.dayOfMonth)
        // Setting the earliest selectable moment to just before now disables past days while today
        // stays pickable.
        d.datePicker.minDate = System.currentTimeMillis() - 1000
        d.show()
    }

    @Composable
    operator fun invoke(formCard: ColumnScope) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top) {
            Text("Date", color = colors.ink, style = sans(17))
            Text(date.value.toString(), color = colors.brand, style = sans(17, FontWeight.Bold),
                modifier = Modifier.clickableNoRipple(::showDatePicker).padding(8.dp))
        }
        // The current mode is passed as a key; picking any key other than "closed" sets closed to
        // false.
        Choice(listOf("extra" to "Something extra",
                      "closed" to "A regular time won't happen"),
               if (closed.value) "closed" else "extra",
               { closed.value = it == "closed" })

        if (closed.value) {
            Text(if (worship) "Regular service" else "Regular activity", color = colors.muted, style = sans(15, FontWeight.Bold))
            // Both the whole row and its radio button set cancels to this time's id; a button
            // shows selected only when the ids match, so with cancels null none is selected.
            weekly.forEach { t ->
                Row(Modifier.fillMaxWidth().clickableNoRipple { cancels.value = t.id },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = cancels.value == t.id, onClick = { cancels.value = t.id },
                        colors = RadioButtonDefaults.colors(selectedColor = colors.brand))
                    // The modulo keeps the index within 0–6, so a weekday of 7 shows the same name
                    // as 0.
                    Text("${t.label}, ${dayNames[t.weekday % 7]}", color = colors.ink, style = sans(17))
                }
            }
        } else {
            // One callback stores hour and minute together.
            TimeRow("Time", hour.intValue, minute.intValue) { h, m -> hour.intValue = h; minute.intValue = m }
            Field(label.value, { label.value = it }, if (worship) "Service, like Christmas Eve Mass" else "Activity, like Holiday hours", KeyboardType.Text)
        }
        // The note field sits outside the branch, so it is shown in both modes.
        Field(note.value, { note.value = it }, "Note (optional)", KeyboardType.Text)
    }
}
