package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The leave control, and for the group's owner the delete control and a note on
 *  who becomes admin when they leave. */
internal class GroupDetailLeaveSection(
    private val g: GroupDetail,
    private val confirmLeave: MutableState<Boolean>,
    private val deleting: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Tapping only sets confirmLeave; this section does not leave the group itself.
        Tap("Leave group", colors.err, onClick = { confirmLeave.value = true })
        // Role must equal "owner" exactly; everyone else gets only the leave control.
        if (g.role == "owner") {
            // Only the owner can delete the group.
            Tap("Delete group", colors.err, onClick = { deleting.value = true })
            Text(
                "If you leave without handing over, the member who joined earliest " +
                    "becomes admin.",
                color = colors.muted,
                style = sans(14),
            )
        }
    }
}
