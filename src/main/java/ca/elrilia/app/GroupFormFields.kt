/*
 * Renders two text fields bound two-way to MutableState holders that the caller owns, plus a muted
 * hint line, so the caller reads name and about directly when it submits.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.GroupFormFields(name: MutableState<String>, about: MutableState<String>) {
    Field(
        name.value,
        { v -> name.value = v },
        "Group name",
        KeyboardType.Text,
    )
    // Multi-line with a 72 dp minimum height so a longer description fits.
    Field(
        about.value,
        { v -> about.value = v },
        "What's it about? (optional)",
        KeyboardType.Text,
        singleLine = false,
        minHeight = 72.dp,
    )
    Text(
        "A team, a family, a club, a congregation. You'll get a code to share.",
        color = colors.muted,
        style = sans(14),
    )
}
