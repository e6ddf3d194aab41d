/*
 * Sends a report for one event with the given key and stores a thanks or retry message in
 * reported.
 */
package ca.elrilia.app

import androidx.compose.runtime.MutableState

internal suspend fun reportEvent(
    e: EventItem,
    key: String,
    reported: MutableState<String?>,
) {
    reported.value = try {
        EventsClient().report(e.id, key)
        "Thanks. We'll look at it within a day."
    } catch (ex: Exception) {
        "Couldn't send the report. Please try again."
    }
}
