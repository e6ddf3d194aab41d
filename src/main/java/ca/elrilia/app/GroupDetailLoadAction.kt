/*
 * Passes the group id and both states straight to loadGroupDetail, adding nothing.
 */
package ca.elrilia.app

import androidx.compose.runtime.MutableState

suspend fun loadGroupDetailAction(
    host: OrganizerHost,
    groupId: String,
    group: MutableState<GroupDetail?>,
    error: MutableState<String?>,
) {
    loadGroupDetail(host, groupId, group, error)
}
