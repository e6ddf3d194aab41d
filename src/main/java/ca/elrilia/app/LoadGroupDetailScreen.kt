package ca.elrilia.app

import androidx.compose.runtime.MutableState

/**
 * Hands both state holders, unchanged, to groupDetailScreenLoad; any exception from it propagates.
 */
suspend fun loadGroupDetailScreen(
    host: OrganizerHost,
    groupId: String,
    group: MutableState<GroupDetail?>,
    error: MutableState<String?>,
) {
    loadGroupDetail(host, groupId, group, error)
}
