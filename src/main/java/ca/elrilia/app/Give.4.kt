package ca.elrilia.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Needs a non-empty funds list, because the label falls back to funds[0], which throws on an empty
 * list.
 */
@Composable
private fun FundRow(funds: List<Fund>, selected: String, onPick: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("Fund", color = colors.muted, style = sans(16))
        // The weighted spacer pushes the picker to the end of the row.
        Spacer(Modifier.weight(1f))
        // The Box anchors the DropdownMenu to the clickable row, so the menu opens at the picker
        // rather than at the edge of the outer Row.
        Box {
            Row(
                Modifier.clickable { expanded = true }.padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Falls back to the first fund when the selected id is not in the list
                Text((funds.firstOrNull { it.id == selected } ?: funds[0]).name, color = colors.ink, style = sans(17, FontWeight.Bold))
                Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(18.dp), tint = colors.ink)
            }
            // A dismiss closes the menu without calling onPick, so the selection stays unchanged.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                funds.forEach { fund ->
                    DropdownMenuItem(
                        text = { Text(fund.name) },
                        onClick = { onPick(fund.id); expanded = false },
                    )
                }
            }
        }
    }
}
