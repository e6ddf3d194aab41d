/*
 * Renders the delete-group form body. It shows a multi-line reason field, whose shared state
 * deleteGroupScreenAction reads when deleting, and then a warning text.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

class DeleteGroupScreenContent(
    private val reason: MutableState<String>,
) {
    @Composable
    fun ColumnScope.SectionBody() {
        // The remembered lambda keeps one setter across recompositions and writes straight into
        // the state passed to the constructor.
        Field(reason.value, remember { { text: String -> reason.value = text } }, "Reason (sent to every member)", KeyboardType.Text, singleLine = false, minHeight = 96.dp)
        Text(
            "Everyone is removed and gets an email with your reason. Tickets and payments for its events aren't affected. This can't be undone.",
            style = sans(14), color = colors.muted,
        )
    }
}
