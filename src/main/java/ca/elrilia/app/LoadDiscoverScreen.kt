/*
 * Loads the discover screen for one place label: upcoming events there, then one event for each
 * top-scored nearby airport. Results, the busy flag and any error message go into the caller's
 * Compose state holders.
 */
package ca.elrilia.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun loadDiscoverScreen(
    ctx: Context,
    client: EventsClient,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    locationName: MutableState<String>,
    pickedLabel: MutableState<String?>,
    radiusKm: MutableIntState,
    upcoming: MutableState<List<EventItem>>,
    nearest: MutableState<List<EventItem>>,
) {
    loading.value = true
    error.value = null
    val store = DiscoverStore(ctx)
    val savedName = store.lastLocationName
    // With nothing picked and nothing saved, fall back to a default place.
    val label = if (pickedLabel.value == null && savedName == null) {
        "Ottawa, Ontario, Canada".also { locationName.value = it }
    } else {
        pickedLabel.value ?: savedName ?: "Your area"
    }
    pickedLabel.value = label
    try {
        upcoming.value = client.events(label)
        val (lat, lon) = resolvePlace(label)
        // When the label can't be resolved to both coordinates, the nearby list is emptied rather
        // than left showing old results.
        nearest.value = if (lat != null && lon != null) {
            // Each top-ranked airport adds only its first aerodrome event, and airports with none
            // are dropped, so the list may be shorter than Airports.LIMIT.
            airportLoads(Airports.load(ctx), lat, lon, hours = 3.0, roadFactor = 1.2)
                .sortedByDescending { it.weekScore }
                .take(Airports.LIMIT)
                .mapNotNull { airportLoad -> client.aerodromeEvents(airportLoad.loc.ident, label).firstOrNull() }
        } else emptyList()
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        loading.value = false
    }
}
