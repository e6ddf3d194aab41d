/*
 * Renders event fields bound to a draft state, where each edit replaces the whole draft with a
 * copy holding the changed field. Host-name input appears only for non-church hosts, and its label
 * depends on whether the draft's groupId matches a loaded group.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.EventFormFields(
    host: EventsHost,
    draft: MutableState<EventDraft>,
    groups: MutableState<List<GroupSummary>>,
) {
    Field(draft.value.title, { draft.value = draft.value.copy(title = it) }, "Event name", KeyboardType.Text)
    Field(
        draft.value.description,
        { draft.value = draft.value.copy(description = it) },
        "Details",
        KeyboardType.Text,
        singleLine = false,
        minHeight = 96.dp,
    )
    // Church hosts get no host-name field at all.
    if (!host.isChurch) {
        // A groupId with no match, including when groups is empty, falls to the generic host-name
        // label below.
        val group = groups.value.firstOrNull { it.id == draft.value.groupId }
        if (group != null) {
            Field(draft.value.hostName, { draft.value = draft.value.copy(hostName = it) }, "Your name", KeyboardType.Text)
            Text("People will see it as hosted by ${group.name}.", color = colors.muted, style = sans(14))
        } else {
            Field(
                draft.value.hostName,
                { draft.value = draft.value.copy(hostName = it) },
                "Host name people will see",
                KeyboardType.Text,
            )
        }
    }
}
