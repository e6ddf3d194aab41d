/*
 * Creates or edits an event. EventFormScreen builds the draft once, either from the existing event
 * or as next week 18:00 to 21:00 in the host's zone. Alongside the draft it keeps the typed price,
 * total and capacity as text, which becomes cents and numbers only inside save. The form body is
 * drawn by EventFormScreenContent from all these states. Cancelling and removing go through
 * confirmation dialogs shown by askCancel and askRemove. save refuses to send while a name or
 * place is missing; otherwise it marks the form busy, calls host.save, shows a toast and closes.
 * QuestionSection, DateTimeRow and Pick write their changes back into the draft or through a
 * callback.
 */
package ca.elrilia.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Create an event ([existing] null, times in [timeZone] when the host has one) or edit one:
 * save a draft, publish, cancel or remove.
 */
@Composable
fun EventFormScreen(host: EventsHost, existing: EventItem?, timeZone: String?, onClose: () -> Unit, onRemoved: (() -> Unit)? = null, groupId: String? = null) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val draft = remember {
        // ZoneId.of throws on an unknown id, and runCatching turns that into the device's zone.
        val zone = timeZone?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()
        // remember has no keys, so the draft is built once; a different existing passed in later
        // does not reset it.
        mutableStateOf(existing?.let { EventDraft.from(it) }
            ?: EventDraft(timeZone = zone, start = EventDraft.nextWeek(18, zone), end = EventDraft.nextWeek(21, zone), groupId = groupId))
    }
    // Turns cents into a two-decimal string: 1250 gives "12.50", and 0 or null give "" so the
    // field starts empty.
    fun dollars(cents: Int?) = cents?.takeIf { it > 0 }?.let { "%.2f".format(it / 100.0) } ?: ""
    val error = remember { mutableStateOf<String?>(null) }
    val groups = remember { mutableStateOf<List<GroupSummary>>(emptyList()) }
    val suggestions = remember { mutableStateOf<List<PlaceSuggestion>>(emptyList()) }
    // Holds the place name last settled on, so the search effect does not search again for the
    // name just picked.
    val settledVenue = remember { mutableStateOf(existing?.venueName ?: "") }
    val capacityText = remember { mutableStateOf(existing?.capacity?.toString() ?: "") }
    val totalText = remember { mutableStateOf(dollars(existing?.splitTotalCents)) }
    val people = remember { mutableIntStateOf(10) }
    val priceText = remember { mutableStateOf(dollars(existing?.priceCents)) }
    val busy = remember { mutableStateOf(false) }
    val askCancel = remember { mutableStateOf(false) }
    val askRemove = remember { mutableStateOf<Int?>(null) }
    // Only groups where this person may host are offered.
    LaunchedEffect(host) {
        // Only an OrganizerHost gets groups, and only those it may host in. Any failure is
        // swallowed by runCatching, which leaves the list empty.
        if (host is OrganizerHost) runCatching {
            groups.value = jsonConfig.decodeFromString(GroupListOut.serializer(), host.client.send("api/me/groups")).groups.filter { it.canHost }
        }
    }
    // Place search once a few letters are typed and they aren't the place just picked.
    LaunchedEffect(draft.value.venueName) {
        // Each change of venueName restarts this effect and cancels a pending delay, so the search
        // runs only after 300 ms without typing. Under three characters, or the settled name,
        // returns early and leaves the old suggestions as they were. For example, "Pa" searches
        // nothing, while "Par" searches after the pause. A failed search gives an empty list.
        val q = draft.value.venueName.trim()
        if (q.length < 3 || q == settledVenue.value) return@LaunchedEffect
        delay(300)
        suggestions.value = runCatching { host.client.searchPlaces(q) }.getOrDefault(emptyList())
    }
    // Holds the labels of the required fields that are still blank, which save joins into its
    // message.
    val missing = listOfNotNull(
        "a name".takeIf { draft.value.title.isBlank() },
        "a place".takeIf { draft.value.venueName.isBlank() },
    )
    SubScreen(if (existing == null) "New event" else "Edit event", onClose) {
        // Content is a member extension on ColumnScope, so with() supplies the class instance as a
        // second receiver.
        with(EventFormScreenContent(
            host, missing, existing?.status == "published", scope, existing, ctx, onClose, error, draft, groups,
            suggestions, settledVenue, capacityText, totalText, people, priceText, busy, askCancel, askRemove,
        )) { Content() }
    }
    if (askCancel.value && existing != null) AlertDialog(
        onDismissRequest = { askCancel.value = false },
        confirmButton = {
            TextButton(onClick = {
                askCancel.value = false
                busy.value = true
                scope.launch {
                    // The cancel sends the existing event's stored values with status "cancelled",
                    // not any unsaved edits on the form. The form closes only if the call
                    // succeeds.
                    try { host.save(EventDraft.from(existing), "cancelled", existing.id); onClose() }
                    catch (e: Exception) { error.value = e.message } finally { busy.value = false }
                }
            }) { Text("Cancel it") }
        },
        dismissButton = { TextButton(onClick = { askCancel.value = false }) { Text("Keep it") } },
        text = { Text("Everyone registered gets an email that it's cancelled.") },
        containerColor = colors.surface,
    )
    if (askRemove.value != null) AlertDialog(
        onDismissRequest = { askRemove.value = null },
        confirmButton = {
            TextButton(onClick = {
                askRemove.value = null
                busy.value = true
                scope.launch { removeEventItem(host, existing, onRemoved, onClose, error, busy) }
            }) { Text("Remove") }
        },
        dismissButton = { TextButton(onClick = { askRemove.value = null }) { Text("Keep it") } },
        text = { Text("This removes the event and its guest list for good.") },
        containerColor = colors.surface,
    )
}

/**
 * Saves the draft as [status] with the typed price, total and capacity, then closes the form;
 * nothing is sent while something is still needed.
 */
internal fun save(
    missing: List<String>, scope: CoroutineScope, error: MutableState<String?>, busy: MutableState<Boolean>,
    existing: EventItem?, host: EventsHost, onClose: () -> Unit, draft: MutableState<EventDraft>,
    priceText: MutableState<String>, totalText: MutableState<String>, capacityText: MutableState<String>,
    ctx: Context, status: String,
) {
    // With both fields blank the message reads "Add a name and a place first." and nothing is
    // sent.
    if (missing.isNotEmpty()) { error.value = "Add ${missing.joinToString(" and ")} first."; return }
    // A blank or unparseable price becomes 0, while the total and capacity stay null. For example,
    // capacity "abc" is sent as null.
    val d = draft.value.copy(
        priceCents = parseCents(priceText.value) ?: 0,
        splitTotalCents = parseCents(totalText.value),
        capacity = capacityText.value.toIntOrNull(),
    )
    busy.value = true
    error.value = null
    scope.launch {
        try {
            host.save(d, status, existing?.id)
            // The toast text depends only on status, so every status other than "published" reads
            // as a draft.
            Toast.makeText(ctx, if (status == "published") "Published" else "Saved as a draft", Toast.LENGTH_SHORT).show()
            onClose()
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            busy.value = false
        }
    }
}

/** The question guests answer when they register, and whether they must. */
@Composable
fun ColumnScope.QuestionSection(draft: MutableState<EventDraft>) {
    // Each keystroke replaces the whole draft with a copy, which makes the screen redraw.
    Field(draft.value.question, { draft.value = draft.value.copy(question = it) }, "A question for guests (optional)", KeyboardType.Text)
    // The switch shows only while the question has text. Clearing the question hides the switch,
    // but questionRequired keeps its last value.
    if (draft.value.question.isNotBlank()) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Guests must answer", Modifier.weight(1f), color = colors.ink, style = sans(17))
        Switch(
            checked = draft.value.questionRequired,
            onCheckedChange = { draft.value = draft.value.copy(questionRequired = it) },
            colors = SwitchDefaults.colors(checkedTrackColor = colors.brand),
        )
    }
}

/** A labelled date and time in [zone]; tapping picks a new day, then a time. */
@Composable
fun DateTimeRow(label: String, value: ZonedDateTime, zone: ZoneId, onChange: (ZonedDateTime) -> Unit) {
    val ctx = LocalContext.current
    // The value is shown and edited in zone, whatever zone it arrived in.
    val t = value.withZoneSameInstant(zone)
    Row(
        Modifier.fillMaxWidth().clickableNoRipple {
            // Android's date picker counts months from 0, hence −1 when seeding it and +1 when
            // building the LocalDate. The time picker opens only after a day is chosen, in 12-hour
            // mode, and onChange fires only once both are picked.
            DatePickerDialog(ctx, { _, y, m, d ->
                TimePickerDialog(ctx, { _, h, min ->
                    onChange(LocalDate.of(y, m + 1, d).atTime(h, min).atZone(zone))
                }, t.hour, t.minute, false).show()
            }, t.year, t.monthValue - 1, t.dayOfMonth).show()
        },
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, style = sans(17), color = colors.ink)
        // Shows the weekday, month, day and a 12-hour time with AM or PM.
        Text(t.format(DateTimeFormatter.ofPattern("EEE, MMM d, h:mm a")), style = sans(17), color = colors.brand)
    }
}

/** One choice of a list, with a radio button. */
@Composable
fun Pick(label: String, selected: Boolean, onClick: () -> Unit) {
    // Tapping the row or the radio button calls the same onClick.
    Row(Modifier.fillMaxWidth().clickableNoRipple(onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onClick, colors = RadioButtonDefaults.colors(selectedColor = colors.brand))
        Text(label, style = sans(17), color = colors.ink)
    }
}
