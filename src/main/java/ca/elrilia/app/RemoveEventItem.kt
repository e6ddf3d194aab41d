/*
 * Removes an existing event through the host, then notifies and closes; any failure puts its
 * message into error.
 */
package ca.elrilia.app

import androidx.compose.runtime.MutableState

internal suspend fun removeEventItem(
    host: EventsHost,
    existing: EventItem?,
    onRemoved: (() -> Unit)?,
    onClose: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        host.remove(existing!!.id)
        onRemoved?.invoke()
        onClose()
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // Resets busy after success or failure alike.
        busy.value = false
    }
}
