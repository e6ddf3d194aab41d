/*
 * Removes a helper by id; the host's returned list replaces the shown one.
 */
package ca.elrilia.app

import androidx.compose.runtime.MutableState

suspend fun removeDoorHelper(
    host: EventsHost,
    eventId: String,
    helper: DoorHelper,
    helpers: MutableState<List<DoorHelper>>,
) {
    helpers.value = host.removeHelper(eventId, helper.id)
}
