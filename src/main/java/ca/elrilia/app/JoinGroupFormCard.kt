/*
 * Shows a monospace code field and a hint line; the code state belongs to the caller, and nothing
 * here submits it.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Text
import androidx.compose.ui.text.input.KeyboardType

@Composable
fun ColumnScope.JoinGroupFormCard(code: MutableState<String>) {
    Field(
        value = code.value,
        onChange = { code.value = it.uppercase() },
        hint = "Group code",
        mono = true,
        keyboard = KeyboardType.Ascii,
    )
    Text("Got a code from an organizer? Enter it here.", color = colors.muted, style = sans(14))
}
