/*
 * Asks which kind of place the user gives at and stores the answer through PlacePreference, keyed
 * by the Android context. Each PlaceKind row stores its kind's key and calls onDone. The events
 * row stores "events", then calls onDone and then onBrowseEvents. System back and "Not now" share
 * one handler that only marks the question asked, so no choice is stored. The stored choice is
 * read while composing and decides which row is highlighted; KindRow draws each row.
 */
package ca.elrilia.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * "Where do you give?": one choice over [PlaceKind]'s entries, or events, saved through
 * [PlacePreference]. Choosing events leads on to the Events tab; "Not now" only marks it asked.
 */
@Composable
fun PlacePreferenceScreen(onDone: () -> Unit, onBrowseEvents: () -> Unit) {
    val ctx = LocalContext.current
    // The choice is read on each composition rather than held in Compose state, so it is only
    // checked again when the screen recomposes.
    val chosen = PlacePreference.choice(ctx)
    val skip = { PlacePreference.markAsked(ctx); onDone() }
    // Back does the same as "Not now": the question is marked asked and onDone runs.
    BackHandler(onBack = skip)
    Column(
        Modifier.fillMaxSize().background(colors.paper).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Where do you give?", color = colors.ink, style = serif(28))
        Text("We'll show places of this kind first.", color = colors.muted, style = sans(16))
        PlaceKind.entries.forEach { kind ->
            KindRow(kind.label, kind.icon, chosen == kind.key) { PlacePreference.set(ctx, kind.key); onDone() }
        }
        // "events" sits in the same stored value as the kind keys, so this row is highlighted when
        // the saved choice is that string.
        KindRow("Events near me", Icons.Filled.Event, chosen == "events") {
            PlacePreference.set(ctx, "events"); onDone(); onBrowseEvents()
        }
        Tap("Not now", onClick = skip)
    }
}

/**
 * One selectable row; on switches both the fill and the border to the brand colours.
 */
@Composable
private fun KindRow(label: String, icon: ImageVector, on: Boolean, onClick: () -> Unit) {
    // The same rounded shape clips the background and draws the border, so the fill and the
    // outline share their corners.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(if (on) colors.brandSoft else colors.surface)
            .border(1.dp, if (on) colors.brand else colors.line, RoundedCornerShape(14.dp))
            .clickableNoRipple(onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon has no content description; the label beside it carries the meaning.
        Icon(icon, null, tint = colors.brand)
        Text(label, color = colors.ink, style = sans(17, FontWeight.Bold))
    }
}
