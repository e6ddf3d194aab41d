/*
 * Renders waitlist entries inside a caller's column, one row per entry, with a placeholder line
 * when the list is empty.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.WaitlistRows(w: List<WaitlistEntry>) {
    // This check and the loop are not exclusive; with no entries the loop simply runs zero times.
    if (w.isEmpty()) Text("No one is waiting.", color = colors.muted, style = sans(17))
    for (entry in w) Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Weight 1f gives the name and email column the width left after the quantity and status
        // texts, which sit at the right edge.
        Column(Modifier.weight(1f)) {
            Text(entry.name, color = colors.ink, style = sans(17, FontWeight.Bold))
            Text(entry.email, color = colors.muted, style = sans(14))
        }
        // An entry with quantity 2 shows as "×2".
        Text("×${entry.quantity}", color = colors.ink, style = mono(15))
        // Any non-null offeredAt shows "Emailed"; null shows "Waiting".
        Text(if (entry.offeredAt == null) "Waiting" else "Emailed", color = colors.muted, style = sans(14))
    }
}
