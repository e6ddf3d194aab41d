/*
 * Searches places by city and lists them as cards. A search fetches a PlacesResult, each listed
 * place gets a Give button and, when makeDefault is set, a save action, and unlisted places appear
 * only when directory is set. Choosing Give swaps the whole screen for GiveScreen by returning
 * early until giving is cleared. Saved places are checked and stored through a ChurchStore built
 * from the current context.
 */
package ca.elrilia.app

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The organization finder: places in a city, those on Elrilia first (give to them), then, as a
 * [directory], the others the public directory knows (times, website). With [makeDefault] a place
 * on Elrilia can be made one of my places, which calls [onFound]. [onBack], when given, closes it.
 */
@Composable
fun WorshipFinderScreen(
    onBack: (() -> Unit)? = null,
    directory: Boolean = false,
    makeDefault: Boolean = false,
    onFound: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one ChurchStore across recompositions, so isSaved and save below act on the
    // same instance.
    val store = remember { ChurchStore(ctx) }
    var query by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<PlacesResult?>(null) }
    var failed by remember { mutableStateOf(false) }
    var giving by remember { mutableStateOf<FoundPlace?>(null) }
    onBack?.let { BackHandler(onBack = it) }

    // While a place is being given to, only GiveScreen is drawn and the return skips the finder.
    // Closing it sets giving back to null, and the finder comes back with its query and result
    // kept. A null giveUrl is passed as an empty string.
    giving?.let { place ->
        GiveScreen(Church(place.id, place.name, place.kind), giveUrl = place.giveUrl ?: "", onClose = { giving = null })
        return
    }
    // Each call launches its own coroutine. A success stores the result and clears failed, while a
    // failure only sets failed, so the previous result still shows under the error note.
    val search = {
        scope.launch {
            runCatching { Api.places(query.trim()) }
                .onSuccess { result = it; failed = false }
                .onFailure { failed = true }
        }
        Unit
    }

    Column(
        Modifier.fillMaxSize().background(colors.paper).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        onBack?.let {
            Text("Close", color = colors.brand, style = sans(17, FontWeight.Bold),
                modifier = Modifier.padding(vertical = 8.dp).clickableNoRipple(it))
        }
        Text("Find an organization", color = colors.ink, style = serif(28))
        Field(query, { query = it }, hint = "City", keyboard = KeyboardType.Text, onDone = search)
        PrimaryButton("Search", enabled = query.isNotBlank(), onClick = search)
        if (failed) ErrorNote("Couldn't reach Elrilia. Check your connection and try again.")
        // Until the first successful search there is nothing to list, so the column ends here
        // after the search controls.
        val r = result ?: return@Column
        if (r.cityNotFound == true) Text("We couldn't find that city.", color = colors.muted, style = sans(16))
        r.place?.let { Text("Near ${it.name}", color = colors.muted, style = sans(16, FontWeight.Bold)) }
        r.listed.forEach { place ->
            PlaceCard(place) {
                PrimaryButton("Give") { giving = place }
                if (makeDefault) {
                    if (store.isSaved(Church(place.id, place.name, place.kind))) Text("Saved", color = colors.verified, style = sans(14, FontWeight.Bold))
                    else SecondaryButton("Make it one of my places") {
                        // The place is saved only when Api.church returns a non-null church, and
                        // onFound runs after that save. A null reply does nothing.
                        scope.launch { Api.church(place.id)?.let { store.save(it); onFound() } }
                    }
                }
            }
        }
        if (directory && r.unlisted.isNotEmpty()) {
            Text("Not on Elrilia yet", color = colors.muted, style = sans(15, FontWeight.Bold))
            r.unlisted.forEach { PlaceCard(it) {} }
        }
    }
}

/** A found place: address, kind, service times and where they came from, website, then [actions]. */
@Composable
private fun PlaceCard(place: FoundPlace, actions: @Composable () -> Unit) {
    val ctx = LocalContext.current
    FormCard(place.name) {
        Text(place.address, color = colors.muted, style = sans(15))
        // A kind key is shown by its PlaceKind label when one matches, or else as the raw key.
        // Kind and denomination are joined with " · ", so a place with only one of them shows just
        // that one, and with neither the line is skipped.
        val kind = place.kind?.let { k -> PlaceKind.entries.firstOrNull { it.key == k }?.label ?: k }
        listOfNotNull(kind, place.denomination).joinToString(" · ").takeIf { it.isNotEmpty() }?.let {
            Text(it, color = colors.ink, style = sans(15))
        }
        place.services?.forEach { s ->
            LabeledField(s.label + (s.language?.let { " ($it)" } ?: ""), s.time, InputType.None)
            s.note?.let { Text(it, color = colors.muted, style = sans(14)) }
        }
        // Only the host part of the source URL is shown, followed by the checkedAt text as given.
        place.timesFrom?.let { Text("Times from ${Uri.parse(it.url).host}, checked ${it.checkedAt}", color = colors.muted, style = sans(14)) }
        place.website?.let { Tap("Website") { openUrl(ctx, it) } }
        actions()
    }
}
