/*
 * Lays out one block per guest from EventMoneyData inside a caller's column, or a hint when nobody
 * has registered. Taps only write the tapped guest into payingState or refundingState, which the
 * caller owns and reads. Member changes go out through act as setMember actions, and the switch
 * simply redraws from the next data it receives.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/** The guests card of the money screen: each guest's balance, card refund and member switch. */
class EventMoneyGuestsContent(
    private val data: EventMoneyData,
    private val payingState: MutableState<EventMoneyData.Guest?>,
    private val cur: String,
    private val refundingState: MutableState<EventMoneyData.Guest?>,
    private val act: (JsonObject, Boolean) -> Unit,
) {

    /**
     * As an operator extension on ColumnScope, this can only run inside a Column's content, and
     * its blocks go straight into that column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // With no guests the hint is the only output, because the loop below then draws nothing.
        if (data.guests.isEmpty()) {
            Text("Nobody has registered yet. Bills are shared among the people who register.",
                color = colors.muted, style = sans(17))
        }
        for (g in data.guests) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Tapping anywhere on the header row stores this guest in payingState.
                Row(Modifier.fillMaxWidth().clickableNoRipple { payingState.value = g }, verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.SpaceBetween) {
                    // The weight gives the name all leftover width, which pushes the quantity and
                    // status to the right edge.
                    Text(g.name, color = colors.ink, style = sans(17, FontWeight.Bold), modifier = Modifier.weight(1f))
                    Text("· ${g.quantity}  ", color = colors.muted, style = sans(17))
                    val bal = g.balanceCents
                    // The sign of the balance picks the wording: 1500 gives "Owes" with
                    // money(1500, cur), -500 gives "Give back" with money(500, cur) so the amount
                    // shows as positive, and 0 gives "Paid in full".
                    val statusText = when {
                        bal > 0 -> "Owes ${money(bal, cur)}"
                        bal < 0 -> "Give back ${money(-bal, cur)}"
                        else -> "Paid in full"
                    }
                    // Only amounts still owed get the stamp colour, while refunds due and settled
                    // guests share the muted colour.
                    val statusColor = if (bal > 0) colors.stamp else colors.muted
                    Text(statusText, color = statusColor, style = mono(15))
                }
                // The payment-method line appears only when payMethod is non-null.
                g.payMethod?.let { pm -> Text(methodText(pm), color = colors.muted, style = sans(14)) }
                // Per-guest card refunds are only offered when the registration isn't split.
                if (!data.split && (g.cardPaidCents ?: 0) > 0) Text("Refund to card",
                    color = colors.err, style = sans(15, FontWeight.Bold),
                    modifier = Modifier.clickableNoRipple { refundingState.value = g }.padding(vertical = 4.dp))
                // The member switch row is drawn only when member pricing is on for the event.
                if (data.memberPricing) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        Text("Member", color = colors.ink, style = sans(15))
                        // The switch position comes from g.member, not local state. A toggle only
                        // sends a setMember action for this registration id through act.
                        Switch(checked = g.member, onCheckedChange = { v ->
                            act(obj("action" to "setMember", "registrationId" to g.id, "member" to v), false)
                        }, colors = SwitchDefaults.colors(checkedTrackColor = colors.brand))
                    }
                }
            }
        }
    }
}
