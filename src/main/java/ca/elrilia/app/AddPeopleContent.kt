/*
 * Renders the Add people body from state objects supplied by the caller. For a live group it shows
 * the invite card. A viewer who manages the group also gets an email invite card, which launches
 * inviteGroupAction with the same emailsState, noticeState and errorState so that call can update
 * what this screen shows. Notice and error text appear below the cards.
 */
package ca.elrilia.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the Add people screen: the invite card and, for a group the viewer
 * manages, the email invite card, plus any notice or error.
 */
internal class AddPeopleContent(
    private val detail: GroupDetail,
    private val manages: Boolean,
    private val ctx: Context,
    private val noticeState: MutableState<String?>,
    private val confirmCodeState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val host: OrganizerHost,
    private val groupId: String,
    private val emailsState: MutableState<String>,
    private val errorState: MutableState<String?>,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {

        if (detail.isLive) {
            FormCard(title = "Invite people") {
                // GroupDetailActions is built again on each composition, and SectionBody runs with
                // it as receiver inside the card.
                with(GroupDetailActions(detail, ctx, manages, noticeState, confirmCodeState)) { SectionBody() }
            }
        }
        // Email invites: only for a live group the viewer manages.
        if (manages && detail.isLive) {
            FormCard(title = "Invite by email") {
                val emails = emailsState.value
                Field(
                    value = emails,
                    onChange = { emailsState.value = it },
                    hint = "name@example.com, friend@example.com",
                    keyboard = KeyboardType.Email,
                    singleLine = false,
                    minHeight = 72.dp,
                )
                SecondaryButton(
                    text = "Send invites",
                    onClick = {
                        val addresses = emailsState.value
                            .split(',', ';', ' ', '\n')
                            .filter { it.contains("@") }
                        if (addresses.isNotEmpty()) {
                            // When no entry contains "@", nothing is launched and neither notice
                            // nor error changes.
                            scope.launch { inviteGroupAction(host, groupId, addresses, emailsState, noticeState, errorState) }
                        }
                    },
                )
                // Who has an invite pending.
                val invited = detail.invited
                // A null or empty invited list hides both the heading and the names.
                if (!invited.isNullOrEmpty()) {
                    Text(
                        "Invited, not joined yet",
                        color = colors.ink,
                        style = sans(14, FontWeight.Bold),
                    )
                    Text(
                        invited.joinToString(", "),
                        color = colors.muted, style = sans(14),
                    )
                }
            }
        }

        // Notice and error sit outside both cards, so they show even for a group that isn't live,
        // and both can show at once.
        noticeState.value?.let { Text(it, color = colors.verified, style = sans(16)) }
        errorState.value?.let { ErrorNote(it) }
    }
}
