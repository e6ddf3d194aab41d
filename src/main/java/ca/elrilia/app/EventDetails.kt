/*
 * Lays out an event's details inside a caller's column: the date and venue lines, a status row
 * with optional notes about the public list, then the price row.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.EventDetails(e: EventItem) {
    Text(e.whenText("EEEE, MMMM d, h:mm a"), color = colors.muted, style = sans(17))
    Text("${e.venueName}, ${e.venueAddress}", color = colors.muted, style = sans(17))

    InfoRow("Status", statusText(e.status))
    // The two notes are separate checks, so both can appear together.
    if (e.waitingForApproval) Text(
        "Waiting for Elrilia to approve it for the public list. People with your link can already open it.",
        color = colors.muted,
        style = sans(14)
    )
    if (e.notListed) Text(
        "Not in the public list${e.listingNote?.let { ": $it" } ?: ""}. People with your link can still open it.",
        color = colors.muted,
        style = sans(14)
    )
    InfoRow("Price", e.priceText)
}
