package ca.elrilia.app

import androidx.compose.runtime.MutableState

/**
 * Hands both state holders, unchanged, to loadGroupDetail, which puts any failure in error.
 */
suspend fun loadGroupDetailScreen(
    host: OrganizerHost,
    groupId: String,
    group: MutableState<GroupDetail?>,
    error: MutableState<String?>,
) {
    loadGroupDetail(host, groupId, group, error)
}
