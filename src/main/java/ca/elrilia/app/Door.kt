/*
 * Three door screens for a host: checking a ticket code in (typed, or read by the camera when
 * there is one), letting walk-ins in or taking them back out, and listing and adding door helpers.
 * Each screen keeps its own remembered Compose state and launches server calls on a scope tied to
 * the screen. Replies and failure messages are written back into that state, and the screen
 * redraws from it. Walk-in changes bump a shared refresh counter so the owner of the counter
 * reloads the event detail. Door-helper changes run through runDoorHelperAction, which sets busy
 * and clears the error before the call, then clears busy in finally.
 */
package ca.elrilia.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Check people in at the door by their ticket code, typed (the camera joins where it runs). */
@Composable
fun CheckInScreen(host: EventsHost, onClose: () -> Unit) {
    // Coroutines launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    // result and busy are plain MutableState objects rather than delegated vars, so they can be
    // handed to checkInAndSetResult for it to write into.
    val result = remember { mutableStateOf<CheckInResult?>(null) }
    val busy = remember { mutableStateOf(false) }
    val check = { c: String ->
        if (!busy.value && c.isNotBlank()) {
            busy.value = true
            scope.launch { checkInAndSetResult(host, c.trim(), result, busy) }
        }
    }
    val ctx = LocalContext.current
    // The camera is used only when the device has a camera and the permission is already granted;
    // nothing here asks for it.
    val hasCamera = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) &&
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    SubScreen("Check people in", onClose) {
        // The page opens after the camera is asked for, allowed or not; the first code the camera reads is checked in.
        if (hasCamera) Box(Modifier.fillMaxWidth().height(260.dp).clip(RoundedCornerShape(18.dp)).background(Color.Black)) {
            // Each code the preview reports goes through check, so it gets the same busy and blank
            // guards as typed codes.
            CameraPreview { check(it) }
        }
        Field(code, { code = it }, "Ticket code", KeyboardType.Text, mono = true, onDone = { check(code) })
        // Disabled under the same conditions that check would ignore anyway.
        PrimaryButton("Check in", enabled = !busy.value && code.isNotBlank()) { check(code) }
        result.value?.let { r ->
            val who = "${r.name ?: "Guest"}${r.quantity?.takeIf { it > 1 }?.let { " ×$it" } ?: ""}"
            // Order matters: ok wins first. Reason "already" adds the time when at is present, and
            // any other reason, including ones not listed, falls through to the no-ticket message.
            when {
                r.ok -> Text("$who is checked in.", style = sans(20, FontWeight.Bold), color = colors.verified)
                r.reason == "already" -> ErrorNote("$who was already checked in${r.at?.let { " at " + clockAt(it) } ?: ""}.")
                r.reason == "network" -> ErrorNote("Couldn't reach Elrilia. Check your connection and try again.")
                else -> ErrorNote("No ticket for your events has this code.")
            }
        }
    }
}

/** An instant as a time of day on this device, for example 7:05 PM. */
private fun clockAt(at: String): String =
    EventDates.parse(at).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("h:mm a"))

/** Let people in without a ticket, and take back a walk-in added by mistake. */
@Composable
fun WalkInScreen(host: EventsHost, detail: EventDetail, refresh: MutableIntState, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    // Stepper keeps the count within 1..50.
    var quantity by remember { mutableIntStateOf(1) }
    val error = remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    val eventId = detail.event.id
    val focus = LocalFocusManager.current
    SubScreen("Walk-ins", onClose) {
        FormCard {
            Field(name, { name = it }, "Name", KeyboardType.Text)
            Stepper(quantity, 1..50, { quantity = it }) { Text("$quantity people", style = sans(17), color = colors.ink) }
            PrimaryButton("Let them in", enabled = name.isNotBlank()) {
                error.value = null
                // Clearing focus hides the keyboard before the request goes out.
                focus.clearFocus()
                scope.launch {
                    try {
                        val w = host.addWalkIn(eventId, name.trim(), quantity)
                        // The notice is built from the server's reply, not the typed fields. For
                        // example, "Ana ×3 is in." gets a second sentence when the reply says the
                        // event is over capacity.
                        notice = "${w.name} ×${w.quantity} is in." + if (w.overCapacity) " That's more than the event holds." else ""
                        // The form resets only on success, so a failed attempt keeps what was
                        // typed.
                        name = ""; quantity = 1
                        // This list is filtered from detail, so a new walk-in shows up only after
                        // the owner of refresh reloads detail.
                        refresh.intValue++
                    } catch (e: Exception) { error.value = e.message }
                }
            }
            notice?.let { Text(it, style = sans(16), color = colors.verified) }
            error.value?.let { ErrorNote(it) }
        }
        // walkIn is nullable, and only an explicit true counts; cancelled walk-ins are hidden.
        val walkIns = detail.attendees.filter { it.walkIn == true && it.status != "cancelled" }
        if (walkIns.isNotEmpty()) FormCard(title = "Let in at the door") {
            walkIns.forEach { a ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("${a.name} ×${a.quantity}", color = colors.ink, style = sans(17), modifier = Modifier.weight(1f))
                    Text(
                        "Remove", color = colors.err, style = sans(14, FontWeight.Bold),
                        modifier = Modifier.clickableNoRipple { scope.launch { removeWalkInAndRefresh(host, eventId, a, refresh, error) } }.padding(8.dp),
                    )
                }
            }
        }
    }
}

/** The people who may check tickets at an event's door. */
@Composable
fun DoorHelpersScreen(host: EventsHost, eventId: String, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val helpers = remember { mutableStateOf<List<DoorHelper>>(emptyList()) }
    val email = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on eventId, so the list reloads when the event changes. On failure the list stays
    // empty and the message is shown.
    LaunchedEffect(eventId) {
        try { helpers.value = host.helpers(eventId) } catch (e: Exception) { error.value = e.message }
    }
    SubScreen("Door helpers", onClose) {
        // Both cards share the same helpers, busy and error states, so an add made in the form
        // card updates the list in the first card.
        FormCard { DoorHelpersContent(helpers, scope, host, eventId, busy, error) }
        FormCard(title = "Add a helper") { DoorHelpersFormCard(scope, host, eventId, email, busy, helpers, error) }
        error.value?.let { ErrorNote(it) }
    }
}

/** Runs one door-helper change, busy meanwhile; a failure shows its message. */
fun runDoorHelperAction(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, action: suspend () -> Unit) {
    // Both states are set before launching, so the screen reflects them on the next frame rather
    // than after the call starts.
    busy.value = true
    error.value = null
    scope.launch {
        // finally clears busy on success and on failure alike; only the exception message reaches
        // the screen.
        try { action() } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
    }
}

/** Adding the typed email as a door helper, as an action for [runDoorHelperAction]. */
fun addDoorHelperAction(host: EventsHost, eventId: String, email: MutableState<String>, helpers: MutableState<List<DoorHelper>>): suspend () -> Unit =
    { addDoorHelper(host, eventId, email, helpers) }
