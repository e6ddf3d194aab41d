/*
 * Renders a group's invite section: the join code in large monospace type, a share button, a copy
 * button and, only when manages is true, a new-code button. Share and copy act at once through
 * Android system services. The new-code button only sets confirmCode, so whatever reads that state
 * handles confirmation and the change.
 */
package ca.elrilia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

class GroupDetailActions(
    private val group: GroupDetail,
    private val context: Context,
    private val manages: Boolean,
    private val notice: MutableState<String?>,
    private val confirmCode: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.SectionBody() {
        Text(group.code, style = mono(30), color = colors.ink, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        // Keyed on context and group, so a changed group gives a handler with its current name,
        // code and link.
        SecondaryButton("Share invite", onClick = remember(context, group) {
            {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
                    Intent.EXTRA_TEXT,
                    "Join ${group.name} on Elrilia (code ${group.code})\n${group.joinUrl}",
                )
                // NEW_TASK lets the chooser start even when context is not an activity.
                context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        })
        SecondaryButton("Copy code", onClick = remember(context, group) {
            {
                // If no clipboard service is returned, nothing is copied, but the notice is still
                // set.
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("Group code", group.code))
                notice.value = "Copied"
            }
        })
        if (manages) {
            SecondaryButton("Make a new code", onClick = remember { { confirmCode.value = true } })
        }
        Text(
            "Anyone with this code or link can ask to join, and you let them in. People you invite by email join straight away.",
            style = sans(14), color = colors.muted,
        )
    }
}
