/*
 * Deletes a group with the typed reason, then runs the deleted callback; any exception's message
 * goes into error instead.
 */
package ca.elrilia.app

import androidx.compose.runtime.MutableState

suspend fun deleteGroupScreenAction(
    host: OrganizerHost,
    groupId: String,
    deleted: () -> Unit,
    reason: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        deleteGroup(host, groupId, reason.value)
        deleted()
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // Runs on every outcome, success, failure or cancellation.
        busy.value = false
    }
}
