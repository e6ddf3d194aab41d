/*
 * Draws the current and new password fields bound directly to state the caller owns, plus a hint
 * about the length rule; nothing here checks the 12-character minimum.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun ColumnScope.PasswordFields(current: MutableState<String>, new: MutableState<String>) {
    Field(current.value, { current.value = it }, "Current password", KeyboardType.Password, secret = true)
    Field(new.value, { new.value = it }, "New password", KeyboardType.Password, secret = true)
    Text(
        "At least 12 characters. You'll be signed out on your other devices.",
        color = colors.muted, style = sans(14),
    )
}
