package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** The gift fields shown on the admin's gift-detail screen. */
@Composable
fun ColumnScope.GiftDetailRows(g: GiftDetail) {
    InfoRow("Donor", g.donor ?: "Anonymous")
    InfoRow("Amount", money(g.amountCents, g.currency))
    InfoRow("Fund", g.fund)
    // Only the first character is uppercased; the rest stays unchanged.
    InfoRow("Status", g.status.replaceFirstChar { it.uppercase() })
    // The Email row is omitted when there is no email.
    if (g.email != null) InfoRow("Email", g.email)
}
