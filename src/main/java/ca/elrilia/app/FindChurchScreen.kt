/*
 * A search sheet in which the typed query starts a delayed backend search, whose hits are
 * reordered so the preferred kind comes first and are then stored in remembered state that the
 * Column renders. The query, results and failed states are shared between the effect and the
 * layout. Only the effect writes results and failed, so the list and the error text always reflect
 * the last search that finished, not what is currently typed. Each row saves its church through
 * the store and then calls onClose.
 */
package ca.elrilia.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Church search sheet. Picking a church saves it and closes the sheet;
 * closing returns to wherever it was opened from.
 */
@Composable
fun FindChurchScreen(store: ChurchStore, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Each edit changes the key of the LaunchedEffect below, which cancels the running search and
    // starts a new one.
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<Church>>(emptyList()) }
    // Set on any non-cancellation error and cleared only by a later success, so the error text
    // stays while the user types until a search succeeds.
    var failed by remember { mutableStateOf(false) }
    // Read on every recomposition and used in both the heading and the no-match message.
    val noun = PlacePreference.noun(ctx)

    // A modal claims the back button rather than letting it fall through to
    // whatever sits underneath.
    BackHandler(onBack = onClose)

    // Debounce, so we query the backend when the user pauses rather than on
    // every keystroke. Restarting the effect on each change is the
    // cancellation: the superseded search is cancelled before it lands.
    LaunchedEffect(query) {
        // Cancellation usually lands here: typing "st" then "stm" within 200 ms cancels the first
        // effect during its wait, so only "stm" is sent.
        delay(250)
        // Trimming sends "  Regina " as "Regina"; an empty field is still searched once the delay
        // ends.
        runCatching { Api.searchChurches(query.trim()) }
            .onSuccess { found ->
                // Churches of the preferred kind come first; otherwise the
                // server's order is kept.
                val preferred = PlacePreference.kind(ctx)
                // Worked example with preferred kind p and server order A(x), B(p), C(p): the keys
                // are (1,0), (0,1) and (0,2), giving B, C, A. With no preference every first key
                // is 1, so the index alone keeps the server order.
                results = found.withIndex()
                    .sortedWith(
                        compareBy<IndexedValue<Church>>(
                            { if (preferred != null && it.value.kind == preferred.key) 0 else 1 },
                            { it.index },
                        ),
                    )
                    .map { it.value }
                // Clears an error left by an earlier failed search.
                failed = false
            }
            // A search cancelled by the next keystroke is no failure: it goes on cancelling.
            .onFailure { if (it is CancellationException) throw it; failed = true }
    }

    Column(
        Modifier.fillMaxSize().background(colors.paper).verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Close",
            color = colors.brand, style = sans(17, FontWeight.Bold),
            modifier = Modifier.padding(vertical = 8.dp).clickableNoRipple(onClose),
        )
        Text("Find your $noun", color = colors.ink, style = serif(28))

        BasicTextField(
            value = query, onValueChange = { query = it }, singleLine = true,
            textStyle = sans(18).copy(color = colors.ink),
            cursorBrush = SolidColor(colors.brand),
            modifier = Modifier.fillMaxWidth()
                .border(1.5.dp, colors.line, RoundedCornerShape(12.dp))
                .background(colors.surface, RoundedCornerShape(12.dp)).padding(16.dp),
            decorationBox = { inner ->
                if (query.isEmpty()) Text("Name or city", color = colors.muted, style = sans(18))
                inner()
            },
        )

        if (failed) {
            Text(
                "Couldn't reach Elrilia. Check your connection and try again.",
                color = colors.err, style = sans(16),
            )
        }

        // Rows are composed eagerly inside the scrolling Column, so every result is laid out, not
        // only the visible ones.
        for (church in results) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 52.dp)
                    .clip(RoundedCornerShape(14.dp)).background(colors.surface)
                    .clickableNoRipple { store.save(church); onClose() }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Seal(church.name, parseHex(church.brandColor), 40.dp)
                Column(Modifier.weight(1f)) {
                    Text(church.name, color = colors.ink, style = serif(18, FontWeight.SemiBold))
                    Text("${church.city}, ${church.province}", color = colors.muted, style = sans(15))
                }
                // The saved state is queried for each row every time the list recomposes.
                if (store.isSaved(church)) {
                    Text("Saved", color = colors.verified, style = sans(14, FontWeight.Bold))
                }
            }
        }

        // Shown only after a successful search returns nothing for a non-empty field. During the
        // 250 ms wait, the previous query's results or message stay on screen.
        if (!failed && results.isEmpty() && query.isNotEmpty()) {
            Text(
                "Nothing matches \"$query\" yet. " +
                    "Ask your $noun to register at church-giving.example.",
                color = colors.muted, style = sans(16),
            )
        }
    }
}

/** Clickable without the ripple indication. */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    then(
        Modifier.clickable(interactionSource = MutableInteractionSource(), indication = null, onClick = onClick),
    )
