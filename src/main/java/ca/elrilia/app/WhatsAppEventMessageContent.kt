/*
 * Edits the message template held in the shared plan state. Below the editor it shows the accepted
 * placeholder names and a preview taken from the event info.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text

internal class WhatsAppEventMessageContent(
    private val eventInfo: WaEventInfo,
    private val plan: MutableState<WaPlan>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Each edit keeps only the first 2000 characters, so longer pasted text is truncated
        // rather than rejected.
        Field(
            value = plan.value.template,
            onChange = { plan.value = plan.value.copy(template = it.take(2000)) },
            hint = "Message",
            keyboard = KeyboardType.Text,
            singleLine = false,
            minHeight = 120.dp,
        )
        Text(
            "You can use {title}, {when}, {place} and {link}.",
            color = colors.muted,
            style = sans(14),
        )
        // The preview is read from eventInfo as given and is not rebuilt from the template being
        // typed above.
        Text("Preview: ${eventInfo.preview}", color = colors.muted, style = sans(14))
    }
}
