package ca.elrilia.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * A host's events: one row per event, New event, and the host's page of the event tapped.
 * [onClose] gives it a Back line; [more] adds sections under the list.
 */
@Composable
fun HostedEventsScreen(host: EventsHost, onClose: (() -> Unit)? = null, more: @Composable ColumnScope.() -> Unit = {}) {
    var list by remember { mutableStateOf<HostedList?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var open by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    var refresh by remember { mutableIntStateOf(0) }
    LaunchedEffect(host, refresh) {
        try { list = host.list(); error = null } catch (e: Exception) { error = e.message }
    }
    val reload = { open = null; creating = false; refresh += 1 }
    open?.let { HostEventScreen(host, it, reload); return }
    if (creating) {
        EventFormScreen(host, null, list?.timeZone, reload)
        return
    }
    val body: @Composable ColumnScope.() -> Unit = {
        error?.let { ErrorNote(it) }
        PrimaryButton("New event") { creating = true }
        list?.events?.forEach { e ->
            FormCard {
                Column(Modifier.fillMaxWidth().clickableNoRipple { open = e.id }, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(e.title, color = colors.ink, style = sans(17, FontWeight.Bold))
                    Text(e.whenText(), color = colors.muted, style = sans(15))
                    Text(statusText(e.status), color = colors.muted, style = sans(14))
                }
            }
        }
        if (list?.events?.isEmpty() == true) Text("No events yet.", color = colors.muted, style = sans(17))
        more()
    }
    if (onClose != null) SubScreen(if (host.isChurch) "Organization events" else "Your events", onClose, body)
    else Column(
        Modifier.fillMaxSize().background(colors.paper).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Your events", style = serif(28, FontWeight.SemiBold), color = colors.ink)
        body()
    }
}

/** The host's page of one event, and the pages its actions open. */
@Composable
private fun HostEventScreen(host: EventsHost, id: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<EventDetail?>(null) }
    val page = remember { mutableStateOf("") }
    val refresh = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { page.value = "scan" }
    LaunchedEffect(refresh.intValue) {
        try { detail = host.detail(id) } catch (e: Exception) { error.value = e.message }
    }
    val back = { page.value = ""; refresh.intValue += 1 }
    val d = detail ?: return SubScreen("Event", onClose) { error.value?.let { ErrorNote(it) } }
    when (page.value) {
        "edit" -> EventFormScreen(host, d.event, null, back, onRemoved = onClose)
        "money" -> EventMoneyScreen(host, id, back)
        "helpers" -> DoorHelpersScreen(host, id, back)
        "scan" -> CheckInScreen(host, back)
        "walkin" -> WalkInScreen(host, d, refresh, back)
        "whatsapp" -> WhatsAppContactsScreen(host as OrganizerHost, id, back)
        "whatsapp-plan" -> WhatsAppEventScreen(host.client, id, back)
        "preview" -> EventDetailScreen(d.event, back)
        else -> SubScreen(d.event.title, onClose) {
            error.value?.let { ErrorNote(it) }
            notice.value?.let { Text(it, style = sans(16), color = colors.verified) }
            FormCard { EventDetails(d.event) }
            FormCard(title = "Guests") { AttendanceSummary(d.event, d.attendees.filter { it.status == "confirmed" }) }
            if (d.waitlist.isNotEmpty() || d.event.waitlist == true) FormCard(title = "Waitlist") { WaitlistRows(d.waitlist) }
            FormCard { ShareSection(ctx, d.event, page) }
            FormCard { EditActions(page) }
            FormCard { AttendeeActions(host, scope, id, ctx, camera, error, notice, page) }
        }
    }
}

/**
 * The signed-in organizer's hosting: their events, the events they help at, hosting for an
 * organization they belong to, WhatsApp, and the web version.
 */
@Composable
fun HostScreen(client: EventsClient, account: AccountState) {
    val host = remember(client) { OrganizerHost(client) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val doorEvents = remember { mutableStateOf<List<DoorEvent>>(emptyList()) }
    var churches by remember { mutableStateOf<List<ChurchRole>>(emptyList()) }
    var church by remember { mutableStateOf<ChurchHost?>(null) }
    var page by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(host, page) {
        runCatching { doorEvents.value = host.doorEvents() }
        runCatching { churches = host.churches() }
    }
    church?.let { HostedEventsScreen(it, onClose = { church = null }); return }
    when (page) {
        "door" -> return CheckInScreen(host) { page = "" }
        "whatsapp" -> return WhatsAppLinkScreen(client) { page = "" }
        "groups" -> return GroupsScreen(host) { page = "" }
    }
    HostedEventsScreen(host) {
        if (doorEvents.value.isNotEmpty()) FormCard(title = "Helping at the door") {
            doorEvents.value.forEach { e ->
                Text(e.title, color = colors.ink, style = sans(17, FontWeight.Bold))
                Tap("Check people in") { page = "door" }
                Tap("Stop helping", colors.err) { scope.launch { stopHelpingDoorEvent(host, e, doorEvents) } }
            }
        }
        if (churches.isNotEmpty()) FormCard(title = "Host for an organization") {
            churches.forEach { c ->
                Tap(c.name) {
                    scope.launch { try { church = host.churchHost(c.id) } catch (e: Exception) { error = e.message } }
                }
            }
        }
        Tap("Groups") { page = "groups" }
        Tap("WhatsApp") { page = "whatsapp" }
        Tap("Open the web version") {
            scope.launch { try { openUrl(ctx, host.webLink("/host")) } catch (e: Exception) { error = e.message } }
        }
        error?.let { ErrorNote(it) }
    }
}
