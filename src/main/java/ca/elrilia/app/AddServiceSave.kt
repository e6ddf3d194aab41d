/*
 * Saves a new service time through the admin session using the values in the form's state holders,
 * then calls done and onClose.
 */
package ca.elrilia.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun addServiceSave(
    session: AdminSession,
    weekday: MutableIntState,
    hour: MutableIntState,
    minute: MutableIntState,
    label: MutableState<String>,
    language: MutableState<String>,
    note: MutableState<String>,
    error: MutableState<String?>,
    done: () -> Unit,
    onClose: () -> Unit,
) {
    try {
        session.call { api -> addService(api, weekday.intValue, hour.intValue, minute.intValue, label.value, language.value, note.value) }
        done()
        onClose()
    } catch (e: Exception) {
        // A failure skips done and onClose, so the form stays open and shows the exception's
        // message, which may be null.
        error.value = e.message
    }
}
