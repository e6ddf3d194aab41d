/*
 * Shows one tap target that flips the group's hideTags setting, plus a note on what members see.
 * The label and the value sent both come from the hidden flag read when the toggle is drawn, so a
 * tap while hidden sends false and a tap while shown sends true. The setHideTags call runs through
 * runGroupAction, which is also handed the notice, group and error holders.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** The toggle that hides or shows the organizer's tag to the members of a group. */
internal class GroupDetailHideTagToggle(
    private val g: GroupDetail,
    private val scope: CoroutineScope,
    private val host: OrganizerHost,
    private val groupId: String,
    private val notice: MutableState<String?>,
    private val group: MutableState<GroupDetail?>,
    private val error: MutableState<String?>,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // A null hideTags counts as shown, so the first tap sends true.
        val hidden = g.hideTags == true
        Tap(
            if (hidden) "Show my Admin / Active on Elrilia tag to this group"
            else "Hide my Admin / Active on Elrilia tag",
            onClick = {
                runGroupAction(scope, notice, host, groupId, group, error) { setHideTags(host, groupId, !hidden) }
            },
        )
        Text(
            "Members only ever see the tag, never your church, gifts or details.",
            color = colors.muted,
            style = sans(14),
        )
    }
}
