/*
 * Shows a switch that sets the poll flag in the shared plan state. While the flag is on, it also
 * shows a text field for the poll options. The options text is kept in its own state, apart from
 * the plan.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

internal class WhatsAppEventPollContent(
    private val plan: MutableState<WaPlan>,
    private val options: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The label's weight gives it the leftover width, so a long label wraps and the switch
            // stays at the row's end.
            Text(
                "Add a poll (Are you coming?)", color = colors.ink,
                style = sans(16), modifier = Modifier.weight(1f),
            )
            Switch(
                checked = plan.value.poll,
                onCheckedChange = { plan.value = plan.value.copy(poll = it) },
            )
        }
        // Turning the poll off only hides the field, and the options state keeps its text, so
        // switching back on shows it again.
        if (plan.value.poll) {
            Field(
                value = options.value,
                onChange = { options.value = it },
                hint = "Options, separated by commas",
                keyboard = KeyboardType.Text,
            )
        }
    }
}
