/*
 * Adds a helper by trimmed email, stores the host's returned list, then clears the field.
 */
package ca.elrilia.app

import androidx.compose.runtime.MutableState

suspend fun addDoorHelper(
    host: EventsHost,
    eventId: String,
    email: MutableState<String>,
    helpers: MutableState<List<DoorHelper>>,
) {
    val trimmed = email.value.trim()
    helpers.value = host.addHelper(eventId, trimmed)
    email.value = ""
}
