/*
 * Lists an e-Transfer's donor, amount, fund, optional message and send time as rows, then a hint
 * to look for it in the bank.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.time.Instant
import java.time.ZoneId

/** The donor context for confirming an e-Transfer, then a "find it" note. */
@Composable
fun ColumnScope.ConfirmEtransferRows(et: Summary.Etransfer, currency: String) {
    InfoRow("From", et.donor ?: "Anonymous")
    InfoRow("Amount", money(et.amountCents, currency))
    InfoRow("Fund", et.fund)
    if (et.reference != null) InfoRow("Message", et.reference)
    // If sentAt does not parse as an ISO instant, the Sent row shows an empty value instead of
    // throwing.
    val sent = runCatching { Instant.parse(et.sentAt).atZone(ZoneId.systemDefault()).format(dateTimeFmt) }.getOrDefault("")
    InfoRow("Sent", sent)
    Text("Find an e-Transfer for this amount in your bank, with this message.",
        color = colors.muted, style = sans(14))
}
