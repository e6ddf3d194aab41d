/*
 * Renders the body of a card that lists the WhatsApp groups the user has picked, showing only
 * those loaded groups whose chat id is in the picked set. Tapping a row opens that group through
 * openGroupInWhatsApp. Its Remove label saves the picked set without that group's chat id through
 * saveWaGroups. All state lives in MutableState fields supplied by the caller, and this class
 * reads them and passes them on so the helper calls can update notice, error, busy, groups and
 * picked.
 */
package ca.elrilia.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Card content listing the picked WhatsApp groups; tapping a row opens the group,
 * "Remove" saves the picked set without it.
 */
internal class WhatsAppLinkScreenGroupsColumn(

    private val groups: MutableState<List<WaGroup>>,

    private val picked: MutableState<Set<String>>,

    private val scope: CoroutineScope,

    private val client: EventsClient,

    private val context: Context,

    private val notice: MutableState<String?>,

    private val error: MutableState<String?>,

    private val busy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        formCard: ColumnScope
    ) {
        Text(
            text = "Elrilia only reads and writes in these groups. Open an event to set what it posts. Tap a group to open it in WhatsApp.",
            color = colors.muted,
            style = sans(size = 14)
        )
        // Rows follow the order of groups.value, not of picked. A picked chat id that matches no
        // loaded group produces no row.
        val addedGroups = groups.value.filter { picked.value.contains(it.chatId) }
        // The explanatory text above is always shown, and this placeholder is added only when no
        // loaded group is picked.
        if (addedGroups.isEmpty()) {
            Text(
                text = "No groups added yet.",
                color = colors.muted,
                style = sans(size = 16)
            )
        }
        for (g in addedGroups) {
            // The click lambda is rebuilt when the scope, client, context or group changes, so a
            // row never opens a stale group.
            val openClick = remember(scope, client, context, g) {
                { openGroup(g, scope, client, context, notice, error) }
            }
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickableNoRipple(openClick)
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = g.name,
                    modifier = Modifier.weight(1.0f),
                    color = colors.ink,
                    style = sans(
                        size = 17
                    )
                )
                // picked.value is read inside removeGroup when the tap happens, not when the
                // lambda is remembered, so the removal applies to the set current at that moment.
                val removeClick = remember(
                    scope,
                    client,
                    g
                ) {
                    {
                        removeGroup(
                            g,
                            picked,
                            scope,
                            client,
                            busy,
                            groups,
                            notice,
                            error
                        )
                    }
                }
                Text(
                    text = "Remove",
                    modifier = Modifier.clickableNoRipple(removeClick),
                    color = colors.err,
                    style = sans(
                        size = 15,
                        weight = FontWeight.Bold
                    )
                )
            }
        }
    }

    internal companion object {
        private fun openGroup(
            g: WaGroup,
            scope: CoroutineScope,
            client: EventsClient,
            context: Context,
            notice: MutableState<String?>,
            error: MutableState<String?>
        ) {
            openGroupInWhatsApp(scope, client, context, notice, error, g)
        }

        private fun removeGroup(
            g: WaGroup,
            picked: MutableState<Set<String>>,
            scope: CoroutineScope,
            client: EventsClient,
            busy: MutableState<Boolean>,
            groups: MutableState<List<WaGroup>>,
            notice: MutableState<String?>,
            error: MutableState<String?>
        ) {
            // The new set is the current set minus this chat id. For example, {"a", "b"} minus "a"
            // gives {"b"}, and a chat id that is not in the set leaves it unchanged. "Group
            // removed." is passed as the notice text for the save.
            saveWaGroups(
                scope,
                client,
                busy,
                groups,
                picked,
                notice,
                error,
                picked.value.minus(g.chatId),
                "Group removed."
            )
        }
    }
}
