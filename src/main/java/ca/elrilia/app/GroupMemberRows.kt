/*
 * Lists a group's members inside the caller's column, each as a row with a name line, a role and
 * tags line, and, for managers, an options menu. One shared menuFor state holds the id of the
 * member whose menu is open, so at most one menu shows at a time. The menu's actions receive the
 * same scope, host and state holders, so they can update the screen.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.GroupMemberRows(
    detail: GroupDetail,
    manages: Boolean,
    menuFor: MutableState<String?>,
    scope: CoroutineScope,
    host: OrganizerHost,
    groupId: String,
    heir: MutableState<GroupMember?>,
    notice: MutableState<String?>,
    groupState: MutableState<GroupDetail?>,
    error: MutableState<String?>,
) {
    // The join hint shows only when the caller is the sole member and the group is live.
    if (detail.members.size == 1 && detail.isLive) {
        Text(
            "It's only you so far. Share the code and people show up here once they join. " +
                "New members also get the group's upcoming dates as a calendar file.",
            color = colors.muted, style = sans(15),
        )
    }
    detail.members.forEach { m ->
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                Text(
                    (m.name ?: "No name yet") + if (m.you) " (you)" else "",
                    color = colors.ink, style = sans(17, FontWeight.Bold),
                )
                // Empty parts are dropped before joining, so a role of "Admin" with no tag text
                // reads just "Admin", without a stray separator.
                val sub = listOf(roleText(m.role), tagText(m.tags)).filter { it.isNotEmpty() }.joinToString(" · ")
                Text(sub, color = colors.muted, style = sans(14))
            }
            // Only managers get options, and never for themselves or the owner
            if (!m.you && m.role != "owner" && manages) {
                Box {
                    Text("Options", color = colors.brand, style = sans(15, FontWeight.Bold),
                        modifier = Modifier.clickableNoRipple { menuFor.value = m.id }.padding(8.dp))
                    // Dismissing sets menuFor to null, which closes every menu.
                    DropdownMenu(expanded = menuFor.value == m.id,
                        onDismissRequest = { menuFor.value = null }) {
                        // Invoked with the dropdown's own ColumnScope, so the menu items lay out
                        // inside it.
                        GroupMemberMenu(detail, m, scope, host, groupId, menuFor, heir, notice, groupState, error)(this)
                    }
                }
            }
        }
    }

}
