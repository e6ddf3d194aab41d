/*
 * Renders the add-service form by reading and writing state holders supplied by the caller, so
 * entered values live outside this composable and can be read back when the form is submitted.
 * Tapping the day row sets the shared menu flag, which opens a dropdown whose content receives
 * both the menu and weekday states. The time row reports hour and minute together through one
 * callback, and three text fields write label, language and note. The worship flag only changes
 * the first field's placeholder text.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType

/**
 * The caller owns every state holder here; this class reads and writes them but creates none of
 * them.
 */
internal class AddServiceFormContent(
    private val worship: Boolean,
    private val menuState: MutableState<Boolean>,
    private val weekdayState: MutableIntState,
    private val hourState: MutableIntState,
    private val minuteState: MutableIntState,
    private val labelState: MutableState<String>,
    private val languageState: MutableState<String>,
    private val noteState: MutableState<String>,
) {
    @Composable
    operator fun invoke(formCard: ColumnScope) {
        // Delegating to menuState means a write here is seen by WeekdayMenuContent, which is
        // handed the same state object.
        var menuExpanded by menuState
        // Tapping the day row opens the weekday picker.
        Box {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickableNoRipple { menuExpanded = true },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("Day", color = colors.ink, style = sans(17))
                // The weekday value indexes dayNames directly, so it has to stay within that
                // list's bounds.
                Text(
                    dayNames[weekdayState.intValue],
                    color = colors.brand,
                    style = sans(17, FontWeight.Bold),
                )
            }
            // A dismiss request, such as a tap outside the menu, clears the shared flag.
            DropdownMenu(menuExpanded, onDismissRequest = { menuExpanded = false }) {
                WeekdayMenuContent(menuState, weekdayState)
            }
        }
        // Both fields are set in one callback so hour and minute change together.
        TimeRow("Time", hourState.intValue, minuteState.intValue, { h, m ->
            hourState.intValue = h
            minuteState.intValue = m
        })
        Field(
            labelState.value,
            { labelState.value = it },
            if (worship) "Service, like Sunday Mass" else "Activity, like Food bank open",
            KeyboardType.Text
        )
        Field(languageState.value, { languageState.value = it }, "Language (optional)", KeyboardType.Text)
        Field(noteState.value, { noteState.value = it }, "Note (optional)", KeyboardType.Text)
    }
}
