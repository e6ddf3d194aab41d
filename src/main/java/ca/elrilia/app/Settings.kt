/*
 * Draws the admin Settings tab and the Team, About page and Service times subscreens it opens. The
 * open string picks a subscreen by returning early, and each subscreen's onClose sets it back to
 * null. The three run helpers launch a request through session.call on the screen's coroutine
 * scope and put any exception message in an error state. The team and schedule helpers increment a
 * refresh counter that keys their screen's loading LaunchedEffect, so a successful change reloads
 * the data. clock, TimeRow and WeekdayMenuContent show and pick service days and times.
 */
package ca.elrilia.app

import android.app.TimePickerDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.net.URL
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The admin app's Settings tab: change password, team, about page, service times, sign out. */
@Composable
fun SettingsScreen(session: AdminSession) {
    val scope = rememberCoroutineScope()
    // null shows the main list; "team", "about" and "times" replace the whole screen with that
    // subscreen.
    var open by remember { mutableStateOf<String?>(null) }
    val current = remember { mutableStateOf("") }
    val new = remember { mutableStateOf("") }
    // Whether message is shown as a success line or as an error note.
    val saved = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Each return stops the main Column from composing while a subscreen is open; any other value
    // falls through to it.
    when (open) {
        "team" -> return TeamScreen(session) { open = null }
        "about" -> return AboutPageScreen(session) { open = null }
        "times" -> return ServiceTimesScreen(session) { open = null }
    }
    Column(
        Modifier.fillMaxSize().background(colors.paper).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Settings", color = colors.ink, style = serif(28, FontWeight.SemiBold))
        FormCard("Change password") {
            PasswordFields(current, new)
            message.value?.let { if (saved.value) Text(it, color = colors.verified, style = sans(16)) else ErrorNote(it) }
            PrimaryButton("Save new password", enabled = !busy.value) {
                // busy is set before the launch, so the button is disabled at once and a second
                // tap cannot start a second save; passwordChangeSave is handed busy along with the
                // fields.
                busy.value = true
                scope.launch { passwordChangeSave(session, current, new, saved, message, busy) }
            }
        }
        FormCard {
            Tap("Team") { open = "team" }
            Tap("About page") { open = "about" }
            Tap("Service times") { open = "times" }
        }
        SecondaryButton("Sign out") { session.signOut() }
    }
}

/** Runs a team change, then reloads the team; a failure shows in [error]. Clears the invitation note. */
internal fun runTeamAction(
    scope: CoroutineScope,
    sent: MutableState<Boolean>,
    session: AdminSession,
    refresh: MutableIntState,
    error: MutableState<String?>,
    action: suspend () -> Unit,
) {
    // Both notes are cleared synchronously before the launch, so an old "Invitation sent."
    // vanishes while the next action runs; the action may set sent again.
    sent.value = false
    error.value = null
    scope.launch {
        try {
            // The argument that call passes is not used here; the action reaches the API through
            // its own code.
            session.call { action() }
            // Reached only when the action returns without throwing, so only a success reloads the
            // team.
            refresh.intValue++
        } catch (e: Exception) {
            // The refresh counter is left alone, so the list keeps its last loaded data.
            error.value = e.message
        }
    }
}

@Composable
private fun TeamScreen(session: AdminSession, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<TeamData?>(null) }
    val menuFor = remember { mutableStateOf<String?>(null) }
    val sent = remember { mutableStateOf(false) }
    val refresh = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    var email by remember { mutableStateOf("") }
    // New invitations default to the admin role.
    var role by remember { mutableStateOf("admin") }

    // Runs once on entry and again each time runTeamAction increments refresh; a failed load
    // leaves data as it was.
    LaunchedEffect(refresh.intValue) {
        try {
            data.value = session.call { it.team() }
        } catch (e: Exception) {
            error.value = e.message
        }
    }
    SubScreen("Team", onClose) {
        // Until the first load succeeds, only an error note can appear.
        data.value?.let { d ->
            FormCard("Members") { TeamMemberRows(d, scope, session, menuFor, sent, refresh, error) }
            if (d.invites.isNotEmpty()) FormCard("Invited") {
                d.invites.forEach { Text("${it.email} · ${it.role}", color = colors.muted, style = sans(16)) }
            }
            // The invite card is drawn only when the loaded data says the user is the owner.
            if (d.isOwner) FormCard("Invite someone") {
                Field(email, { email = it }, "Email", KeyboardType.Email)
                Choice(listOf("admin" to "Admin", "member" to "Member"), role) { role = it }
                PrimaryButton("Send invitation", enabled = email.isNotBlank()) {
                    runTeamAction(scope, sent, session, refresh, error) {
                        // If invite throws, the two lines after it are skipped, so the typed email
                        // stays for a retry and no success note shows.
                        session.api.invite(email.trim(), role)
                        email = ""
                        sent.value = true
                    }
                }
                if (sent.value) Text("Invitation sent.", color = colors.verified, style = sans(16))
            }
        }
        error.value?.let { ErrorNote(it) }
    }
}

/** Runs an about-page request with busy shown; a failure shows in [error]. One at a time. */
internal fun runAboutPageAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    note: MutableState<String?>,
    session: AdminSession,
    action: suspend (ChurchApi) -> Unit,
) {
    // A request arriving while another runs is dropped. busy is cleared in finally on success and
    // failure alike, so the guard never stays shut; the initial load goes through here too.
    if (busy.value) return
    busy.value = true
    error.value = null
    note.value = null
    scope.launch {
        try {
            session.call { action(it) }
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            busy.value = false
        }
    }
}

@Composable
private fun AboutPageScreen(session: AdminSession, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<AboutPageData?>(null) }
    val values = remember { mutableStateOf(AboutPageData.Values()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    val preview = remember { mutableStateOf(false) }
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    // A null uri, when the user leaves the picker without choosing, is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { handlePickedPhoto(ctx, it, error, data, scope, busy, note, session) } }
    }

    // Loads once per visit. values receives a copy of the loaded values as the editable draft,
    // while data keeps the loaded page.
    LaunchedEffect(Unit) {
        runAboutPageAction(scope, busy, error, note, session) { api ->
            data.value = loadAboutPage(api).also { values.value = it.values }
        }
    }
    // The photo is fetched again whenever the page names another one.
    val photoUrl = data.value?.photo
    // Keyed on the URL, so the image is fetched again only when the page names another photo.
    // runCatching turns any network or decode failure into a null photo, and the fetch runs on the
    // IO dispatcher.
    LaunchedEffect(photoUrl) {
        photo = photoUrl?.let { url ->
            runCatching { withContext(Dispatchers.IO) { URL(url).openStream().use { BitmapFactory.decodeStream(it) } } }.getOrNull()
        }
    }

    val v = values.value
    // The preview is built from the draft values, with empty optional fields turned into null. The
    // photo URL comes from the loaded data, not the draft.
    if (preview.value) {
        SubScreen("Preview", { preview.value = false }) {
            About(
                ChurchPage(
                    v.tagline, v.about, v.meetingTimes, v.address, v.website.ifEmpty { null }, v.facebook.ifEmpty { null },
                    v.instagram.ifEmpty { null }, v.youtube.ifEmpty { null }, v.contactEmail.ifEmpty { null },
                    v.contactPhone.ifEmpty { null }, photoUrl,
                ),
                v.name,
            )
        }
        // Stops the editor from composing while the preview shows.
        return
    }
    SubScreen("About page", onClose) {
        data.value?.let { PreviewSection(it, preview) }
        FormCard("Photo") { PhotoSection(photo, picker, scope, session, data, busy, error, note) }
        FormCard("About you") { AboutPageDetailsFields(values) }
        FormCard("Links") { AboutPageLinksFields(values) }
        note.value?.let { Text(it, color = colors.verified, style = sans(16)) }
        error.value?.let { ErrorNote(it) }
        PrimaryButton("Save", enabled = !busy.value) {
            runAboutPageAction(scope, busy, error, note, session) { api -> api.saveAboutPageAction(values, data, note) }
        }
        // "!= false" shows the button while data is still null as well as when canSubmit is true;
        // only an explicit false hides it.
        if (data.value?.canSubmit != false) SecondaryButton("Send for review") {
            runAboutPageAction(scope, busy, error, note, session) { api -> api.submitAboutPageAction(values, data, note) }
        }
    }
}

/** Day names by weekday number, 0 for Sunday. */
val dayNames = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")

/** An "HH:MM" time in the reader's own short clock format; as given when it isn't one. */
fun clock(time: String): String =
    runCatching { LocalTime.parse(time).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)) }.getOrDefault(time)

/** A labelled time that opens the system time picker. */
@Composable
fun TimeRow(label: String, hour: Int, minute: Int, onChange: (Int, Int) -> Unit) {
    val ctx = LocalContext.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = colors.ink, style = sans(17))
        // Formatting first gives a string LocalTime can parse, such as hour 9 and minute 5
        // becoming "09:05", which clock then renders in the short local format.
        Text(
            clock("%02d:%02d".format(hour, minute)), color = colors.brand, style = sans(17, FontWeight.Bold),
            modifier = Modifier.clickableNoRipple {
                // false opens the picker in 12-hour mode. It starts at the shown time and reports
                // the chosen hour and minute through onChange.
                TimePickerDialog(ctx, { _, h, m -> onChange(h, m) }, hour, minute, false).show()
            }.padding(8.dp),
        )
    }
}

/** The weekday picker's items; a choice closes the menu. */
@Composable
fun WeekdayMenuContent(menu: MutableState<Boolean>, weekday: MutableIntState) {
    // The index is stored, so a weekday of 0 means Sunday, matching dayNames.
    dayNames.forEachIndexed { i, name ->
        DropdownMenuItem(text = { Text(name) }, onClick = { weekday.intValue = i; menu.value = false })
    }
}

/** Runs a schedule change, then reloads the schedule; a failure shows in [error]. */
internal fun runScheduleAction(
    scope: CoroutineScope,
    session: AdminSession,
    refresh: MutableIntState,
    error: MutableState<String?>,
    action: suspend (ChurchApi) -> Unit,
) {
    // Unlike runAboutPageAction there is no busy guard, so quick repeated taps can run overlapping
    // requests.
    scope.launch {
        try {
            session.call { action(it) }
            // An earlier error is cleared only after a request succeeds.
            error.value = null
            refresh.intValue++
        } catch (e: Exception) {
            error.value = e.message
        }
    }
}

@Composable
private fun ServiceTimesScreen(session: AdminSession, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val schedule = remember { mutableStateOf<ScheduleData?>(null) }
    val refresh = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val addingWeekly = remember { mutableStateOf(false) }
    val addingDate = remember { mutableStateOf(false) }
    // The two add forms share their time, label and note.
    val menu = remember { mutableStateOf(false) }
    val weekday = remember { mutableIntStateOf(0) }
    // The add forms start at 10:00.
    val hour = remember { mutableIntStateOf(10) }
    val minute = remember { mutableIntStateOf(0) }
    val label = remember { mutableStateOf("") }
    val language = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // The special-date form starts on the day the screen was first composed.
    val date = remember { mutableStateOf(LocalDate.now()) }
    val closed = remember { mutableStateOf(false) }
    val cancels = remember { mutableStateOf<String?>(null) }

    // Reloads the schedule on entry and after each successful change.
    LaunchedEffect(refresh.intValue) {
        try {
            schedule.value = session.call { scheduleLoad(it) }
        } catch (e: Exception) {
            error.value = e.message
        }
    }
    SubScreen("Service times", onClose) {
        error.value?.let { ErrorNote(it) }
        // An error from the first load is shown above this line, so it stays visible even though
        // nothing else is drawn until the schedule arrives.
        val d = schedule.value ?: return@SubScreen
        // The helper's result is called with this card's receiver to draw the card's content.
        FormCard("Every week") { WeeklyTimesCardContent(d, scope, session, refresh, error, addingWeekly)(this) }
        if (addingWeekly.value) FormCard("Add a weekly time") {
            AddServiceFormContent(d.worship, menu, weekday, hour, minute, label, language, note)(this)
            PrimaryButton("Add", enabled = label.value.isNotBlank()) {
                scope.launch {
                    // The refresh lambda and the trailing block are both handed to addServiceSave.
                    // The block closes the form and clears label and note, while weekday, time and
                    // language stay for the next entry.
                    addServiceSave(session, weekday, hour, minute, label, language, note, error, { refresh.intValue++ }) {
                        addingWeekly.value = false
                        label.value = ""
                        note.value = ""
                    }
                }
            }
            Tap("Cancel") { addingWeekly.value = false }
        }
        // runScheduleAction is passed by reference for the card's own changes.
        FormCard("Special dates") { SpecialDatesCardContent(d, scope, session, refresh, error, addingDate, ::runScheduleAction) }
        if (addingDate.value) FormCard("Add a special date") {
            AddDateFormCardContent(d.worship, d.weekly, ctx, date, closed, cancels, hour, minute, label, note)(this)
            // Unlike the weekly Add, this button is never disabled.
            PrimaryButton("Add date") {
                // A closed date is sent with no time, an empty label and the chosen cancels; an
                // open date is sent with its "HH:MM" time and no cancels.
                runScheduleAction(scope, session, refresh, error) { api ->
                    if (closed.value) addDate(api, date.value, null, "", note.value, cancels.value)
                    else addDate(api, date.value, "%02d:%02d".format(hour.intValue, minute.intValue), label.value, note.value, null)
                    // These resets sit inside the action, so they run only when addDate returns
                    // without throwing; a failure leaves the form open with its input.
                    addingDate.value = false
                    label.value = ""
                    note.value = ""
                }
            }
            Tap("Cancel") { addingDate.value = false }
        }
    }
}
