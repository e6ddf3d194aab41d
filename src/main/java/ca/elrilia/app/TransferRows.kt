/*
 * Lists the transfers still needed to settle the event, each with payer, payee, amount and a Mark
 * paid link, then a button that emails everyone. Mark paid sends no request itself: it stores the
 * chosen transfer in the shared settling state, which the caller reads to open a confirmation
 * dialog. The email button hands a sendTransfers request listing every current transfer id to act.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/** Who pays whom to settle up; a row opens the "Mark settled" dialog, the button emails the pay links. */
class TransferRows(
  private val data: EventMoneyData,
  private val cur: String,
  private val settling: MutableState<EventMoneyData.Transfer?>,
  private val act: (JsonObject, Boolean) -> Unit,
) {
  @Composable
  operator fun invoke(formCard: ColumnScope) {
    // An empty list shows Settled instead of rows, but the email button below is still drawn and
    // would then send an empty id list.
    if (data.transfers.isEmpty()) {
      Text("Settled", color = colors.muted, style = sans(17))
    } else {
      data.transfers.forEach { t ->
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          Text("${t.fromName} pays ${t.toName}", color = colors.ink, style = sans(17), modifier = Modifier.weight(1f))
          Text(money(t.amountCents, cur), color = colors.ink, style = mono(15))
          // Only the settling state is written here, so nothing changes until whatever reads
          // settling acts on it.
          Text("Mark paid", color = colors.brand, style = sans(15, FontWeight.Bold), modifier = Modifier.clickableNoRipple { settling.value = t }.padding(6.dp))
        }
      }
    }
    // The ids are read from data when the button is clicked, and true is passed as act's second
    // argument, unlike the false used for undo.
    SecondaryButton("Email everyone their link", onClick = {
      act(obj("action" to "sendTransfers", "transfers" to data.transfers.map { it.id }), true)
    })
  }
}
