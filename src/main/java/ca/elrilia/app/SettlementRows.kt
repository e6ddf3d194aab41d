/*
 * Draws one row per recorded settlement, showing payer, payee and the amount formatted in the
 * given currency. Tapping Undo hands an undoSettlement request carrying the settlement id to the
 * act callback. The class only reads data and never changes it.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/** Transfers already marked settled, each with Undo. */
class SettlementRows(
  private val data: EventMoneyData,
  private val cur: String,
  private val act: (JsonObject, Boolean) -> Unit,
) {
  @Composable
  operator fun invoke(formCard: ColumnScope) {
    // With no settlements nothing is drawn; unlike TransferRows there is no empty-state text.
    data.settlements.forEach { s ->
      Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // weight(1f) gives the names whatever width the amount and Undo leave, so long names
        // squeeze this column rather than push Undo off the row.
        Text("${s.fromName} pays ${s.toName}", color = colors.ink, style = sans(17), modifier = Modifier.weight(1f))
        Text(money(s.amountCents, cur), color = colors.ink, style = mono(15))
        Text("Undo", color = colors.err, style = sans(15, FontWeight.Bold),
          modifier = Modifier.clickableNoRipple {
            // The request names the settlement only by its id and passes false as act's second
            // argument; the email action in TransferRows passes true.
            act(obj("action" to "undoSettlement", "settlementId" to s.id), false)
          }.padding(6.dp))
      }
    }
  }
}
