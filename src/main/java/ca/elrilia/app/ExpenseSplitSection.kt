/*
 * Draws an "Everyone" switch and, while it is off, one switch per guest, all writing into
 * caller-owned MutableStates. A guest's switch shows whether that guest's id is in the chosen set,
 * and flipping it adds or removes that id. Turning Everyone back on hides the guest rows but
 * leaves chosen as it was, so earlier picks show again if it is switched off later.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Who it is split between: everyone, or a few.
 * When "Everyone" is off, each guest gets a switch to be included or left out.
 */
class ExpenseSplitSection(
    private val money: EventMoneyData,
    private val everyone: MutableState<Boolean>,
    private val chosen: MutableState<Set<String>>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Everyone", color = colors.ink, style = sans(17))
            Switch(
                checked = everyone.value,
                onCheckedChange = { everyone.value = it },
                colors = SwitchDefaults.colors(checkedTrackColor = colors.brand),
            )
        }

        // With Everyone on, the guest rows are not composed at all.
        if (!everyone.value) {
            money.guests.forEach { guest ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(guest.name, color = colors.ink, style = sans(17))
                    Switch(
                        checked = guest.id in chosen.value,
                        onCheckedChange = { chosen.toggleGuest(guest, it) },
                        colors = SwitchDefaults.colors(checkedTrackColor = colors.brand),
                    )
                }
            }
        }
    }

    private fun MutableState<Set<String>>.toggleGuest(guest: EventMoneyData.Guest, on: Boolean) {
        val set = value
        // A new Set is assigned rather than the old one being changed, so the state sees a new
        // value and recomposes; adding an id already present or removing one that is absent leaves
        // the contents equal.
        value = if (on) set + guest.id else set - guest.id
    }
}
