/*
 * Runs the removal against the host and reports the outcome only through the two Compose state
 * holders, never by a return value.
 */
package ca.elrilia.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Remove a walk-in, then refresh the list. On success the refresh counter
// ticks so the event page reloads; on failure the exception's message
// surfaces.
suspend fun removeWalkInAndRefresh(
    host: EventsHost,
    eventId: String,
    attendee: Attendee,
    refresh: MutableIntState,
    error: MutableState<String?>
) {
    try {
        host.removeWalkIn(eventId, attendee.id)
        // Reached only when removeWalkIn returns without throwing, so a failed removal never bumps
        // the counter.
        refresh.intValue = refresh.intValue + 1
    } catch (e: Exception) {
        error.value = e.message
    }
}
