/*
 * Joins a group with the entered code and passes its id, name and status to done; an exception
 * puts its message in error, and busy is cleared either way.
 */
package ca.elrilia.app

import androidx.compose.runtime.MutableState

suspend fun submitJoinGroupForm(
    host: OrganizerHost,
    done: (String, String, String) -> Unit,
    code: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        try {
            val (id, name, status) = joinGroup(host, code.value)
            done(id, name, status)
        } catch (e: Exception) {
            error.value = e.message
        }
    } finally {
        busy.value = false
    }
}
