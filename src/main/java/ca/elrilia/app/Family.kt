/*
 * Loads and saves a household RSVP for an event through the host's client, and draws the screen
 * where a family sets a count per age group and picks one answer. FamilyAnswerScreen fetches the
 * defaults once, keeps the counts in local state keyed by group id, and posts them along with the
 * chosen answer. SubScreen supplies the scrolling frame and back handling. InfoRow and Choice are
 * small layout pieces.
 */
package ca.elrilia.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Reads from the same path that answerForFamily posts to. A failed request or decoding error
 * throws to the caller, which FamilyAnswerScreen catches and shows as its error.
 */
suspend fun OrganizerHost.familyDefaults(eventId: String): FamilyDefaults = jsonConfig.decodeFromString(
    FamilyDefaults.serializer(),
    client.send("api/me/events/${eventId}/household-rsvp", "GET", emptyMap()),
)

/**
 * The counts map is keyed by group id and sent as is alongside the response word. Whatever send
 * returns is ignored.
 */
suspend fun OrganizerHost.answerForFamily(eventId: String, response: String, counts: Map<String, Int>) {
    val body = obj("response" to response, "counts" to counts)
    client.send("api/me/events/${eventId}/household-rsvp", "POST", body = body)
}

@Composable
fun InfoRow(label: String, value: String) {
    // The weight gives the label all the width the value does not need, so the value stays at the
    // right edge and a long label wraps instead of pushing it off.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = colors.ink, style = sans(17), modifier = Modifier.weight(1f))
        Text(value, color = colors.muted, style = sans(17))
    }
}

/** A secondary screen with a Back affordance. */
@Composable
fun SubScreen(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // System back and the Back text both call onClose, so both leave the screen the same way.
    BackHandler(onBack = onClose)
    Column(
        Modifier.fillMaxSize().background(colors.paper).verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            "Back",
            style = sans(17, FontWeight.Bold),
            color = colors.brand,
            modifier = Modifier.clickableNoRipple(onClose).padding(vertical = 6.dp),
        )
        Text(title, style = serif(28, FontWeight.SemiBold), color = colors.ink)
        content()
    }
}

/**
 * RSVP for your family: how many from each age group, then one answer.
 * Prefills the counts from the household defaults.
 */
@Composable
fun FamilyAnswerScreen(host: OrganizerHost, event: EventItem, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var rows by remember { mutableStateOf<List<FamilyRow>>(emptyList()) }
    var counts by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }

    // The Unit key runs this once while the screen stays composed. If loading fails, rows stay
    // empty, which also keeps every answer button inert.
    LaunchedEffect(Unit) {
        try {
            val d = host.familyDefaults(event.id)
            rows = d.groups
            counts = d.groups.associate { it.id to it.count }
        } catch (e: Exception) {
            error = e.message
        }
    }

    fun answer(r: String) {
        // Old messages are cleared before the request starts. The busy flag blocks further answers
        // until the finally block resets it, whether the request succeeds or fails.
        busy = true; error = null; notice = null
        scope.launch {
            try {
                // Sends the counts as they stand when the coroutine runs.
                host.answerForFamily(event.id, r, counts)
                notice = "Thanks, your answer is saved."
            } catch (e: Exception) {
                error = e.message
            } finally {
                busy = false
            }
        }
    }

    SubScreen(event.title, onClose) {
        FormCard(title = "How many from your family?") {
            rows.forEach { row ->
                val n = counts[row.id] ?: 0
                // onChange builds a new map instead of changing the old one, so the assignment
                // triggers recomposition. For example, with {a=2}, stepping group b to 1 gives
                // {a=2, b=1}.
                Stepper(
                    value = n, range = 0..20,
                    onChange = { counts = counts + (row.id to it) },
                    label = {
                        Text("${row.label}: ${counts[row.id] ?: 0}", style = sans(17), color = colors.ink)
                    },
                )
            }
            // The placeholder only appears when loading succeeded, because after a failure the
            // ErrorNote already explains why there are no rows.
            if (rows.isEmpty() && error == null) {
                Text(
                    "This event has no age groups yet.", style = sans(17), color = colors.muted,
                )
            }
            Text(
                "We remember your numbers for next time.", style = sans(14), color = colors.muted,
            )
        }
        PrimaryButton(
            "We're coming", enabled = !busy && rows.isNotEmpty(), onClick = { answer("yes") },
        )
        // These buttons take no enabled flag, so the same busy and empty checks are made inside
        // onClick. Taps while saving or without groups do nothing.
        SecondaryButton("Not sure", onClick = { if (!busy && rows.isNotEmpty()) answer("maybe") })
        SecondaryButton("Can't make it", onClick = { if (!busy && rows.isNotEmpty()) answer("no") })
        notice?.let { Text(it, style = sans(16), color = colors.verified) }
        error?.let { ErrorNote(it) }
    }
}

/** A segmented choice with its options in one row. */
@Composable
fun Choice(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(colors.sunk)
            .padding(3.dp),
    ) {
        // Every option gets equal width. Matching is done on value, not label, and if selected
        // equals no value then no option is highlighted.
        options.forEach { (value, label) ->
            Text(
                label,
                style = sans(15, FontWeight.Bold),
                color = if (selected == value) colors.ink else colors.muted,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected == value) colors.surface else Color.Transparent)
                    .clickableNoRipple { onSelect(value) }
                    .padding(vertical = 8.dp),
            )
        }
    }
}
