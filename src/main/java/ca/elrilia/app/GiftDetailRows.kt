package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** The gift fields shown on the admin's gift-detail screen. */
@Composable
fun ColumnScope.GiftDetailRows(g: GiftDetail) {
    Row2("Donor", g.donor ?: "Anonymous")
    Row2("Amount", money(g.amountCents, g.currency))
    Row2("Fund", g.fund)
    // Only the first character is uppercased; the rest stays unchanged.
    Row2("Status", g.status.replaceFirstChar { it.uppercase() })
    // The Email row is omitted when there is no email.
    if (g.email != null) Row2("Email", g.email)
}
