/*
 * Finds events near a place the user types. The place name is kept in shared preferences, the
 * loading itself is left to loadDiscoverScreen, and the screen filters the loaded events by a
 * chosen radius before listing them. Alongside, it reads a shipped airfield list and scores each
 * airfield by driving time and size. Changing the place bumps a reload counter that restarts the
 * load, while changing the radius only refilters what is already loaded.
 */
package ca.elrilia.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Remembers the place Discover last looked near. */
class DiscoverStore(ctx: Context) {
    /**
     * The app's private "elrilia" preferences; the place is kept under the key discoverPlace.
     */
    private val prefs = ctx.getSharedPreferences("elrilia", Context.MODE_PRIVATE)

    /**
     * Null when nothing has been saved yet; apply writes in the background.
     */
    var lastLocationName: String?
        get() = prefs.getString("discoverPlace", null)
        set(value) = prefs.edit().putString("discoverPlace", value).apply()
}

/** The place [label] names, as (lat, lng); (null, null) when the place search knows none. */
suspend fun resolvePlace(label: String): Pair<Double?, Double?> =
    runCatching { EventsClient().searchPlaces(label).firstOrNull { it.lat != null } }.getOrNull()
        .let { it?.lat to it?.lng }

/** An airfield from the list shipped in res/raw/airports.csv: its code, name, size and position. */
data class Airport(val ident: String, val name: String, val type: String, val lat: Double, val lng: Double)

/** An airfield within reach, with how long the drive is and how much goes on there in a week. */
data class AirportLoad(val loc: Airport, val hours: Double, val weekScore: Double)

/** The shipped airfields. */
object Airports {
    /** How many airfields Discover asks for events. */
    const val LIMIT = 3

    /**
     * The first CSV line is dropped as a header; every other line becomes one Airport.
     */
    fun load(ctx: Context): List<Airport> =
        ctx.resources.openRawResource(R.raw.airports).bufferedReader().readLines().drop(1).map {
            val (ident, name, type, lat, lng) = it.split(",")
            Airport(ident, name, type, lat.toDouble(), lng.toDouble())
        }
}

/**
 * The airfields within [hours] of driving from (lat, lon), at 80 km/h over roads [roadFactor] times
 * longer than the straight line. A bigger field sees more in a week; a longer drive counts against it.
 */
fun airportLoads(airports: List<Airport>, lat: Double, lon: Double, hours: Double, roadFactor: Double): List<AirportLoad> =
    airports.mapNotNull { a ->
        val r = Math.toRadians(1.0)
        // Haversine great-circle distance on a sphere of radius 6371 km, with r converting degrees
        // to radians.
        val km = 2 * 6371 * asin(sqrt(sin((a.lat - lat) * r / 2).pow(2) + cos(lat * r) * cos(a.lat * r) * sin((a.lng - lon) * r / 2).pow(2)))
        // Example: 60 km in a straight line with roadFactor 1.3 is 78 km of road, or 0.975 hours
        // at 80 km/h.
        val drive = km * roadFactor / 80
        // Weekly activity weight by size; any type other than large or medium counts as 10.
        val weekly = when (a.type) { "large" -> 100.0; "medium" -> 30.0; else -> 10.0 }
        // Fields beyond hours are dropped. The score is weight over one plus drive time, so a
        // large field an hour away scores 100/2 = 50 and a medium one at zero hours 30/1 = 30. The
        // input order is kept.
        if (drive <= hours) AirportLoad(a, drive, weekly / (1 + drive)) else null
    }

/** One event as a card: title, when, where, price. */
@Composable
fun EventRow(e: EventItem, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(colors.surface)
            .clickableNoRipple(onClick).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(e.title, style = sans(17, FontWeight.Bold), color = colors.ink)
        Text(e.whenText(), style = sans(15), color = colors.muted)
        // Venue and distance are joined with a dot, skipping null or empty parts; the distance is
        // rounded to whole kilometres.
        Text(listOf(e.venueName, e.distanceKm?.let { "%.0f km".format(it) }).filterNotNull().filter { it.isNotEmpty() }
            .joinToString(" · "), style = sans(15), color = colors.muted)
        Text(e.priceText, style = mono(15), color = colors.ink)
    }
}

/** Events near a place: the upcoming ones, then one at each airfield within reach. */
@Composable
fun DiscoverScreen() {
    val ctx = LocalContext.current
    val store = remember { DiscoverStore(ctx.applicationContext) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Starts from the last saved place, or empty when none was saved.
    val locationName = remember { mutableStateOf(store.lastLocationName ?: "") }
    val pickedLabel = remember { mutableStateOf<String?>(null) }
    // Starts at 50 km; the chips below change it without reloading.
    val radiusKm = remember { mutableIntStateOf(50) }
    val upcoming = remember { mutableStateOf<List<EventItem>>(emptyList()) }
    val nearest = remember { mutableStateOf<List<EventItem>>(emptyList()) }
    var typed by remember { mutableStateOf("") }
    var reload by remember { mutableIntStateOf(0) }
    var open by remember { mutableStateOf<EventItem?>(null) }
    // Restarts whenever reload changes; loadDiscoverScreen fills loading, error, the place and
    // both event lists.
    LaunchedEffect(reload) {
        loadDiscoverScreen(ctx, EventsClient(), loading, error, locationName, pickedLabel, radiusKm, upcoming, nearest)
    }
    // An opened event replaces the whole screen until its close callback clears open.
    open?.let { EventDetailScreen(it) { open = null }; return }
    Column(
        Modifier.fillMaxSize().background(colors.paper).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Discover", style = serif(30, FontWeight.SemiBold), color = colors.ink)
        // Shows the saved name, falling back to the picked label when the name is empty.
        Text("Near ${locationName.value.ifEmpty { pickedLabel.value ?: "" }}", style = sans(17), color = colors.muted)
        Field(typed, { typed = it }, "City or town", KeyboardType.Text)
        SecondaryButton("Look near this place") {
            // Blank input is ignored; otherwise the trimmed text becomes the picked label, the
            // shown name and the saved place, and the reload bump restarts the load.
            if (typed.isNotBlank()) {
                pickedLabel.value = typed.trim(); locationName.value = typed.trim()
                store.lastLocationName = typed.trim(); reload++
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(10, 25, 50, 100).forEach { km ->
                Text(
                    "$km km", style = sans(15, FontWeight.Bold),
                    color = if (radiusKm.intValue == km) colors.brand else colors.muted,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .background(if (radiusKm.intValue == km) colors.brandSoft else colors.sunk)
                        .clickableNoRipple { radiusKm.intValue = km }.padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
        if (loading.value) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally), color = colors.brand)
        error.value?.let { ErrorNote(it) }
        // The filter runs here, so a radius change shows at once; an event with no distance counts
        // as 0 km and always passes.
        val near = upcoming.value.filter { (it.distanceKm ?: 0.0) <= radiusKm.intValue }
        // The empty message waits until loading has ended.
        if (!loading.value && near.isEmpty()) {
            Text("No events within ${radiusKm.intValue} km yet.", style = sans(17), color = colors.muted)
        }
        near.forEach { e -> EventRow(e) { open = e } }
        // Airfield events are listed whatever the chosen radius.
        if (nearest.value.isNotEmpty()) {
            Text("At airfields nearby", style = sans(15, FontWeight.Bold), color = colors.muted)
            nearest.value.forEach { e -> EventRow(e) { open = e } }
        }
    }
}
