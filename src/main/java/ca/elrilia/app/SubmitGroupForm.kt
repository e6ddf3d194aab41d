/*
 * Creates a group from the form's values and hands the new id to done; any exception goes to
 * error.
 */
package ca.elrilia.app

import androidx.compose.runtime.MutableState

suspend fun submitGroupForm(
    done: (String) -> Unit,
    host: OrganizerHost,
    name: MutableState<String>,
    about: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val id = createGroup(host, name.value, about.value)
        done(id)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // Clears busy whether creation succeeded or failed.
        busy.value = false
    }
}
