/*
 * Builds the entries of a member's action menu, picking them from the viewer's role in detail and
 * the target member's role. Every entry clears menuFor first, which closes the menu. The successor
 * entry only stores the member in heir, while role changes and removal go through runGroupAction
 * with the shared state holders.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class GroupMemberMenu(
    private val detail: GroupDetail,
    private val member: GroupMember,
    private val scope: CoroutineScope,
    private val host: OrganizerHost,
    private val groupId: String,
    private val menuFor: MutableState<String?>,
    private val heir: MutableState<GroupMember?>,
    private val notice: MutableState<String?>,
    private val group: MutableState<GroupDetail?>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        if (detail.role == "owner") {
            // Closes the menu and marks this member as the chosen successor.
            DropdownMenuItem(text = { Text("Choose successor") }, onClick = {
                menuFor.value = null
                heir.value = member
            })
        }
        if (detail.role == "owner") {
            DropdownMenuItem(
                text = { MemberActionText(member = member) },
                onClick = {
                    menuFor.value = null
                    runGroupAction(scope, notice, host, groupId, group, error) {
                        // Flips the role: "admin" becomes "member", and any other value, including
                        // "owner", becomes "admin".
                        setRole(host, groupId, member.id, if (member.role == "admin") "member" else "admin")
                    }
                })
        }
        // Owners can remove anyone, while other viewers get this entry only for targets whose role
        // is exactly "member", so an admin viewer cannot remove another admin.
        if (detail.role == "owner" || member.role == "member") {
            DropdownMenuItem(text = { Text("Remove member") }, onClick = {
                menuFor.value = null
                runGroupAction(scope, notice, host, groupId, group, error) { removeMember(host, groupId, member.id) }
            })
        }
    }
}
