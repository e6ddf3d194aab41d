/*
 * Lists the event's groups as choices keyed by chat ID, and on selection writes the picked ID into
 * the shared plan state by replacing it with a copy.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class WhatsAppEventChoiceContent(
    private val eventInfo: WaEventInfo,
    private val plan: MutableState<WaPlan>,
) {
    @Composable
    fun ColumnScope.Content() {
        Choice(
            options = eventInfo.groups.map { it.chatId to it.name },
            selected = plan.value.chatId,
            onSelect = { plan.value = plan.value.copy(chatId = it) },
        )
    }
}
