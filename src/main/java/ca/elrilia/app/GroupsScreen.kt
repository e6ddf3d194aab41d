package ca.elrilia.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch

/** My groups and the ones I asked to join; create a group or join one by its code. */
@Composable
fun GroupsScreen(host: OrganizerHost, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val groups = remember { mutableStateOf<List<GroupSummary>>(emptyList()) }
    val requests = remember { mutableStateOf<List<GroupRef>>(emptyList()) }
    val name = remember { mutableStateOf("") }
    val about = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var open by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    LaunchedEffect(reload) {
        try {
            val out = host.groups()
            groups.value = out.groups
            requests.value = out.requests.orEmpty()
        } catch (e: Exception) {
            error.value = e.message
        }
    }
    open?.let { GroupDetailScreen(host, it) { open = null; reload++ }; return }

    SubScreen("Groups", onClose) {
        if (groups.value.isEmpty()) Text("You're not in any groups yet.", color = colors.muted, style = sans(17))
        groups.value.forEach { g ->
            Column(Modifier.fillMaxWidth().clickableNoRipple { open = g.id }) {
                Text(g.name, color = colors.ink, style = sans(17, FontWeight.Bold))
                Text(
                    "${roleText(g.role)} · ${g.members} members" + if (g.isLive()) "" else " · ${g.status}",
                    color = colors.muted, style = sans(15),
                )
            }
        }
        if (requests.value.isNotEmpty()) FormCard(title = "Asked to join") { GroupRequestRows(requests) }
        FormCard(title = "New group") {
            GroupFormFields(name, about)
            PrimaryButton("Create group", enabled = !busy.value && name.value.isNotBlank()) {
                busy.value = true; error.value = null
                scope.launch {
                    submitGroupForm({ id -> name.value = ""; about.value = ""; open = id }, host, name, about, error, busy)
                }
            }
        }
        FormCard(title = "Join a group") {
            JoinGroupFormCard(code)
            PrimaryButton("Join", enabled = !busy.value && code.value.isNotBlank()) {
                busy.value = true; error.value = null; notice = null
                scope.launch {
                    submitJoinGroupForm(host, { id, n, status ->
                        code.value = ""
                        if (status == "requested") {
                            notice = "Asked to join $n. You'll get an email once you're let in."
                            reload++
                        } else open = id
                    }, code, error, busy)
                }
            }
        }
        notice?.let { Text(it, color = colors.verified, style = sans(16)) }
        error.value?.let { ErrorNote(it) }
    }
}

/** One group: details, invites, join requests, members, events, polls, and leaving or deleting it. */
@Composable
fun GroupDetailScreen(host: OrganizerHost, groupId: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val group = remember { mutableStateOf<GroupDetail?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val adding = remember { mutableStateOf(false) }
    val confirmCode = remember { mutableStateOf(false) }
    val emails = remember { mutableStateOf("") }
    val menuFor = remember { mutableStateOf<String?>(null) }
    val heir = remember { mutableStateOf<GroupMember?>(null) }
    val creating = remember { mutableStateOf(false) }
    val openEvent = remember { mutableStateOf<EventItem?>(null) }
    val familyFor = remember { mutableStateOf<EventItem?>(null) }
    val confirmLeave = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val reason = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val polls = remember { mutableStateOf<List<GroupPoll>>(emptyList()) }
    val pollError = remember { mutableStateOf<String?>(null) }
    val question = remember { mutableStateOf("") }
    val options = remember { mutableStateOf("") }
    LaunchedEffect(groupId) {
        loadGroupDetailScreen(host, groupId, group, error)
        try { polls.value = host.polls(groupId) } catch (e: Exception) { pollError.value = e.message }
    }
    val g = group.value ?: return SubScreen("Group", onClose) { error.value?.let { ErrorNote(it) } }
    val manages = g.role != "member"

    familyFor.value?.let { FamilyAnswerScreen(host, it) { familyFor.value = null }; return }
    openEvent.value?.let { EventDetailScreen(it) { openEvent.value = null }; return }
    if (creating.value) {
        EventFormScreen(host, null, null, { creating.value = false; scope.launch { loadGroupDetailAction(host, groupId, group, error) } }, groupId = groupId)
        return
    }
    if (adding.value) {
        SubScreen("Add people", { adding.value = false }) {
            AddPeopleContent(g, manages, ctx, notice, confirmCode, scope, host, groupId, emails, error)(this)
        }
    } else if (deleting.value) {
        SubScreen("Delete ${g.name}", { deleting.value = false }) {
            with(DeleteGroupScreenContent(reason)) { SectionBody() }
            PrimaryButton("Delete group", enabled = !busy.value) {
                busy.value = true; error.value = null
                scope.launch { deleteGroupScreenAction(host, groupId, onClose, reason, error, busy) }
            }
            error.value?.let { ErrorNote(it) }
        }
    } else SubScreen(g.name, onClose) {
        FormCard { GroupDetailDetailsContent(g, adding)(this) }
        val asking = g.requests.orEmpty()
        if (manages && asking.isNotEmpty()) FormCard(title = "Asking to join") {
            asking.forEach { r ->
                Text(listOfNotNull(r.name, r.email.ifEmpty { null }).joinToString(" · "), color = colors.ink, style = sans(17))
                Row {
                    Column(Modifier.weight(1f)) {
                        Tap("Let in") { runGroupAction(scope, notice, host, groupId, group, error) { approveJoinRequest(host, groupId, r) } }
                    }
                    Column(Modifier.weight(1f)) {
                        Tap("Turn away", colors.err) { runGroupAction(scope, notice, host, groupId, group, error) { rejectJoinRequest(host, groupId, r) } }
                    }
                }
            }
        }
        FormCard(title = "Members") { GroupMemberRows(g, manages, menuFor, scope, host, groupId, heir, notice, group, error) }
        FormCard(title = "Events") { GroupDetailEventsSection(manages, g, creating, openEvent, familyFor)(this) }
        FormCard(title = "Polls") {
            if (manages && g.isLive) GroupPollsFormContent(scope, host, groupId, question, options, busy, pollError, polls)
            polls.value.forEach { GroupPollCardContent(it, manages, ctx, scope, host, groupId, busy, pollError, polls) }
            pollError.value?.let { ErrorNote(it) }
        }
        FormCard { GroupDetailHideTagToggle(g, scope, host, groupId, notice, group, error)(this) }
        FormCard { GroupDetailLeaveSection(g, confirmLeave, deleting)(this) }
        notice.value?.let { Text(it, color = colors.verified, style = sans(16)) }
        error.value?.let { ErrorNote(it) }
    }

    if (confirmCode.value) Confirm("Make a new code? The old code and link stop working.", "New code", { confirmCode.value = false }) {
        runGroupAction(scope, notice, host, groupId, group, error) { newCodeForGroup(host, groupId) }
    }
    heir.value?.let { m ->
        Confirm("Hand ${g.name} over to ${m.name ?: "this member"}? You stay on as admin.", "Hand over", { heir.value = null }) {
            runGroupAction(scope, notice, host, groupId, group, error) { handOverToMember(host, groupId, m) }
        }
    }
    if (confirmLeave.value) Confirm("Leave ${g.name}?", "Leave", { confirmLeave.value = false }) {
        scope.launch {
            try { leaveGroupAndClose(host, groupId, onClose) } catch (e: Exception) { error.value = e.message }
        }
    }
}

/** A yes-or-cancel dialog; [onYes] runs after it closes. */
@Composable
private fun Confirm(text: String, yes: String, onDismiss: () -> Unit, onYes: () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onClick = { onDismiss(); onYes() }) { Text(yes) } },
    dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    text = { Text(text) },
    containerColor = colors.surface,
)
