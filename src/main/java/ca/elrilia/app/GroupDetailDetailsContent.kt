/*
 * Shows a group's description, role, member count and review status from one GroupDetail. Its only
 * action is the Add people button, which writes true into the shared addingState; nothing here
 * sets it back to false.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Details card: description, role and member count, review status and the add-people button. */
internal class GroupDetailDetailsContent(
    private val detail: GroupDetail,
    private val addingState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // An empty description shows no line at all.
        if (detail.description.isNotEmpty()) {
            Text(detail.description, color = colors.muted, style = sans(17))
        }
        // With three entries in members, this reads as the role text followed by "· 3 members".
        Text(
            "${roleText(detail.role)} · ${detail.members.size} members",
            color = colors.muted, style = sans(15),
        )
        // Status is matched as an exact string, so values other than "pending" and "rejected" show
        // neither review message.
        if (detail.status == "pending") {
            Text(
                "Elrilia is checking this group. Once it's approved you can invite people and share the code. We'll email you.",
                color = colors.muted, style = sans(15),
            )
        }
        if (detail.status == "rejected") {
            Text("Elrilia didn't approve this group.", color = colors.err, style = sans(17))
            // The review note is shown only when it is not null.
            detail.reviewNote?.let {
                Text(it, color = colors.muted, style = sans(15))
            }
        }
        // Adding people is offered only for a live group.
        if (detail.isLive) {
            SecondaryButton(
                text = "Add people",
                onClick = { addingState.value = true },
            )
        }
    }
}
