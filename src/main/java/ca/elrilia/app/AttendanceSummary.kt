/*
 * Adds attendance and money rows for one event to an enclosing column, totalling the confirmed
 * attendees.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.AttendanceSummary(e: EventItem, confirmed: List<Attendee>) {
    if ((e.pollComing ?: 0) > 0) InfoRow("Said yes on WhatsApp", "${e.pollComing}")
    if (confirmed.isNotEmpty()) {
        InfoRow("Coming", "${confirmed.sumOf { it.quantity }}")
        // Counts ticket quantities, not people, of those who have a check-in time.
        InfoRow("Arrived", "${confirmed.filter { it.checkedInAt != null }.sumOf { it.quantity }}")
    }
    if (!e.isFree) InfoRow("Collected", EventMoney.format(confirmed.sumOf { it.amountCents }, e.currency))
}
