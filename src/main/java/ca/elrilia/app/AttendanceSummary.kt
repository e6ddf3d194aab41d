package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.AttendanceSummary(e: EventItem, confirmed: List<Attendee>) {
    // A null poll count is treated as zero, so the row is hidden.
    if ((e.pollComing ?: 0) > 0) Row2("Said yes on WhatsApp", "${e.pollComing}")
    if (confirmed.isNotEmpty()) {
        // Counts tickets rather than people, e.g. quantities 2 and 1 show 3.
        Row2("Coming", "${confirmed.sumOf { it.quantity }}")
        Row2("Arrived", "${confirmed.filter { it.checkedInAt != null }.sumOf { it.quantity }}")
    }
    if (!e.isFree) Row2("Collected", EventMoney.format(confirmed.sumOf { it.amountCents }, e.currency))
}
