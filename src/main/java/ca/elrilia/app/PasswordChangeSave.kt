/*
 * Changes the password through the admin session and reports the outcome into shared state. On
 * success it clears both fields and sets a fixed message; on failure it shows the exception's
 * message. Busy ends false either way.
 */
package ca.elrilia.app

import androidx.compose.runtime.MutableState

internal suspend fun passwordChangeSave(
    session: AdminSession,
    current: MutableState<String>,
    new: MutableState<String>,
    saved: MutableState<Boolean>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        session.changePassword(current.value, new.value)
        saved.value = true
        current.value = ""
        new.value = ""
        message.value = "Password changed. Your other devices were signed out."
    } catch (e: Exception) {
        saved.value = false
        message.value = e.message
    } finally { busy.value = false }
}
