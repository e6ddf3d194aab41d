package ca.elrilia.app

import androidx.compose.runtime.MutableState

/** Stops helping at [event]'s door; on failure the current list is kept. */
suspend fun stopHelpingDoorEvent(
    host: OrganizerHost,
    event: DoorEvent,
    events: MutableState<List<DoorEvent>>,
) {
    // On failure the same list is reassigned, so nothing visible changes.
    events.value = runCatching { host.stopHelping(event.id) }.getOrElse { events.value }
}
