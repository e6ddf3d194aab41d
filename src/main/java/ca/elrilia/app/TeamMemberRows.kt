/*
 * Renders the team list as one row per member with name, email, role and a leave or remove action,
 * and lets an owner change roles through a dropdown for each member. Every row shares the menuFor,
 * sent, refresh and error states handed in by the caller. menuFor holds the id of the one member
 * whose menu is open, or null when none is. Role changes and removals all go through runTeamAction
 * with those same states, so the caller decides how progress, errors and reloading appear.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.TeamMemberRows(
    data: TeamData,
    scope: CoroutineScope,
    session: AdminSession,
    menuFor: MutableState<String?>,
    sent: MutableState<Boolean>,
    refresh: MutableIntState,
    error: MutableState<String?>,
) {
    // The current user is found by comparing each member's id with data.me, so the " (you)" suffix
    // and the Leave label both follow that one match.
    data.members.forEach { member ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    member.name + if (member.id == data.me) " (you)" else "",
                    style = sans(17, FontWeight.Bold), color = colors.ink
                )
                Text(member.email, style = sans(15), color = colors.muted)
            }
            // Only owners get the clickable role. Others see the same capitalized role as plain
            // muted text, so "admin" shows as "Admin".
            if (data.isOwner) {
                Box {
                    Text(
                        member.role.replaceFirstChar { it.uppercase() },
                        Modifier.clickableNoRipple { menuFor.value = member.id }
                            .padding(8.dp),
                        color = colors.brand, style = sans(15, FontWeight.Bold)
                    )
                    // The menu is expanded only while menuFor equals this member's id, so opening
                    // another row's menu closes this one.
                    DropdownMenu(
                        expanded = menuFor.value == member.id,
                        onDismissRequest = { menuFor.value = null },
                    ) {
                        MemberMenuItems(scope, session, member, menuFor, sent, refresh, error)
                    }
                }
            } else {
                Text(
                    member.role.replaceFirstChar { it.uppercase() },
                    color = colors.muted, style = sans(15)
                )
            }
            // Owners see the action on every row, and other users only on their own. It reads
            // Leave on one's own row, even for an owner, and Remove on all others.
            if (data.isOwner || member.id == data.me) {
                Text(
                    if (member.id == data.me) "Leave" else "Remove",
                    Modifier.clickableNoRipple {
                        runTeamAction(scope, sent, session, refresh, error) {
                            leaveOrRemoveMember(member, data, session)
                        }
                    }.padding(8.dp),
                    color = colors.err, style = sans(14, FontWeight.Bold)
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.MemberMenuItems(
    scope: CoroutineScope,
    session: AdminSession,
    member: TeamMember,
    menuFor: MutableState<String?>,
    sent: MutableState<Boolean>,
    refresh: MutableIntState,
    error: MutableState<String?>,
) {
    // Items depend on the current role. An admin can be made owner or member, a member can be made
    // admin, and any other role gets no items, which leaves the menu empty. Each click clears
    // menuFor first, so the menu closes before the request starts.
    if (member.role == "admin") DropdownMenuItem(
        text = { Text("Make owner") },
        onClick = { menuFor.value = null; runTeamAction(scope, sent, session, refresh, error) { session.api.setMemberRole(member.id, "owner") } },
    )
    if (member.role == "member") DropdownMenuItem(
        text = { Text("Make admin") },
        onClick = { menuFor.value = null; runTeamAction(scope, sent, session, refresh, error) { session.api.setMemberRole(member.id, "admin") } },
    )
    if (member.role == "admin") DropdownMenuItem(
        text = { Text("Make member") },
        onClick = { menuFor.value = null; runTeamAction(scope, sent, session, refresh, error) { session.api.setMemberRole(member.id, "member") } },
    )
}
