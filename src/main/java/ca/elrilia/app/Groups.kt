package ca.elrilia.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Path of one group of a personal account, beside api/me/. */
private fun groupPath(groupId: String, rest: String = "") = "api/me/groups/$groupId$rest"

/** My groups, and the groups I asked to join. */
suspend fun OrganizerHost.groups(): GroupListOut =
    jsonConfig.decodeFromString(GroupListOut.serializer(), client.send("api/me/groups", "GET", emptyMap()))

/** Creates a group; returns its id. */
suspend fun createGroup(host: OrganizerHost, name: String, about: String): String =
    jsonConfig.decodeFromString(CreateGroupOut.serializer(), host.client.send(
        "api/me/groups", "POST", body = obj("name" to name.trim(), "description" to about.trim()),
    )).id

/** Asks to join the group with [code]: its id, name and my standing in it ("member" or "requested"). */
suspend fun joinGroup(host: OrganizerHost, code: String): Triple<String, String, String> =
    jsonConfig.decodeFromString(JoinGroupOut.serializer(), host.client.send(
        "api/me/groups/join", "POST", body = obj("code" to code.trim()),
    )).let { Triple(it.id, it.name, it.status ?: "member") }

/** Loads a group into [group]; a failure lands in [error]. */
suspend fun loadGroupDetail(host: OrganizerHost, groupId: String, group: MutableState<GroupDetail?>, error: MutableState<String?>) {
    try {
        group.value = jsonConfig.decodeFromString(GroupDetail.serializer(), host.client.send(groupPath(groupId), "GET", emptyMap()))
    } catch (e: Exception) {
        error.value = e.message
    }
}

/** Runs a group call, then reloads the group; a failure lands in [error]. */
fun runGroupAction(
    scope: CoroutineScope,
    notice: MutableState<String?>,
    host: OrganizerHost,
    groupId: String,
    group: MutableState<GroupDetail?>,
    error: MutableState<String?>,
    action: suspend () -> Unit,
) {
    notice.value = null
    error.value = null
    scope.launch {
        try {
            action()
            loadGroupDetail(host, groupId, group, error)
        } catch (e: Exception) {
            error.value = e.message
        }
    }
}

/** Emails invites; returns how many went out. */
suspend fun invite(host: OrganizerHost, groupId: String, emails: List<String>): Int =
    jsonConfig.decodeFromString(InviteOut.serializer(), host.client.send(
        groupPath(groupId, "/invite"), "POST", body = obj("emails" to emails),
    )).sent

/** Lets a join request in, or turns it away. */
suspend fun answer(host: OrganizerHost, groupId: String, requestId: String, approve: Boolean) {
    host.client.send(groupPath(groupId, "/requests/$requestId"), "POST", body = obj("approve" to approve))
}

/** Replaces the group's code; the old one stops working. */
suspend fun newCode(host: OrganizerHost, groupId: String) {
    host.client.send(groupPath(groupId, "/code"), "POST", body = obj())
}

suspend fun leaveGroup(host: OrganizerHost, groupId: String) {
    host.client.send(groupPath(groupId, "/leave"), "POST", body = obj())
}

/** Deletes the group; every member is emailed [reason]. */
suspend fun deleteGroup(host: OrganizerHost, groupId: String, reason: String) {
    host.client.send(groupPath(groupId, "/delete"), "POST", body = obj("reason" to reason.trim()))
}

/** Makes the member the owner; the owner stays on as admin. */
suspend fun handOver(host: OrganizerHost, groupId: String, memberId: String) {
    host.client.send(groupPath(groupId, "/owner"), "POST", body = obj("memberId" to memberId))
}

suspend fun removeMember(host: OrganizerHost, groupId: String, memberId: String) {
    host.client.send(groupPath(groupId, "/members/$memberId"), "DELETE")
}

/** Sets a member's role ("admin" or "member"). */
suspend fun setRole(host: OrganizerHost, groupId: String, memberId: String, role: String) {
    host.client.send(groupPath(groupId, "/members/$memberId"), "POST", body = obj("role" to role))
}

/** Hides or shows my Admin / Active on Elrilia tag to this group. */
suspend fun setHideTags(host: OrganizerHost, groupId: String, hidden: Boolean) {
    host.client.send(groupPath(groupId, "/hide-tags"), "POST", body = obj("hidden" to hidden))
}

fun roleText(role: String): String = when (role) {
    "owner" -> "Owner"
    "admin" -> "Admin"
    else -> "Member"
}

/** A member's tags in one line; empty without any. */
fun tagText(tags: List<String>?): String = tags.orEmpty().joinToString(" · ")

/** The owner's role item for a member: make admin, or back to member. */
@Composable
fun MemberActionText(member: GroupMember) = Text(if (member.role == "admin") "Make member" else "Make admin")

/** The group's polls. */
suspend fun OrganizerHost.polls(groupId: String): List<GroupPoll> =
    jsonConfig.decodeFromString(PollsOut.serializer(), client.send(groupPath(groupId, "/polls"), "GET", emptyMap())).polls

suspend fun OrganizerHost.createPoll(groupId: String, question: String, options: List<String>) {
    client.send(groupPath(groupId, "/polls"), "POST", body = obj("question" to question, "options" to options))
}

suspend fun OrganizerHost.votePoll(groupId: String, pollId: String, optionId: String) {
    client.send(groupPath(groupId, "/polls/$pollId/vote"), "POST", body = obj("optionId" to optionId))
}

suspend fun OrganizerHost.closePoll(groupId: String, pollId: String) {
    client.send(groupPath(groupId, "/polls/$pollId/close"), "POST", body = obj())
}

/** Runs a poll call while [busy], then reloads [polls]; a failure lands in [error]. */
fun runPollAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    host: OrganizerHost,
    groupId: String,
    polls: MutableState<List<GroupPoll>>,
    action: suspend () -> Unit,
) {
    busy.value = true
    error.value = null
    scope.launch {
        try {
            action()
            polls.value = host.polls(groupId)
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            busy.value = false
        }
    }
}
