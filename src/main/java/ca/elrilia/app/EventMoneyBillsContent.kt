/*
 * Draws one block per expense from the snapshot, followed by an "Add bill" button and a footer
 * note. Both the per-row payer line and the footer wording depend on data.split. Removing a row
 * calls act with a deleteExpense request. Adding a bill only sets the shared addingExpense state
 * to true.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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

/**
 * The bills card of the money screen. Rows are drawn from the snapshot data; removal goes through act,
 * which puts the reply on screen.
 */
class EventMoneyBillsContent(
    private val data: EventMoneyData,
    private val cur: String,
    private val addingExpense: MutableState<Boolean>,
    private val act: (JsonObject, Boolean) -> Unit,
) {
    /**
     * Content is a ColumnScope extension, so the caller must invoke it inside a Column. Its rows
     * stack directly in that parent Column.
     */
    @Composable
    fun ColumnScope.Content() {
        for (e in data.expenses) {
            Column(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // weight(1f) lets the title take the space the amount leaves over, so a long
                    // title wraps while the amount stays whole on the right.
                    Text(e.title, Modifier.weight(1f), color = colors.ink, style = sans(17, FontWeight.Bold))
                    Text(
                        money(e.amountCents, cur),
                        color = colors.ink,
                        style = mono(15),
                    )
                }
                // The payer line appears only in split mode.
                if (data.split) {
                    // With splitAll set, this gives "Paid by Ana". Otherwise the parties are
                    // appended, giving "Paid by Ana · Ben, Cy".
                    val who = "Paid by ${e.paidByName}" +
                        if (e.splitAll) "" else " · ${e.parties.joinToString(", ")}"
                    Text(who, color = colors.muted, style = sans(14))
                }
                Text(
                    "Remove",
                    Modifier
                        .clickableNoRipple { act(obj("action" to "deleteExpense", "expenseId" to e.id), false) }
                        .padding(vertical = 4.dp),
                    color = colors.err,
                    style = sans(14, FontWeight.Bold),
                )
            }
        }
        // Sets addingExpense to true; nothing in this class sets it back.
        SecondaryButton("Add bill", onClick = { addingExpense.value = true })
        Text(
            if (data.split)
                "Add the bills, and Elrilia works out each household's share and who owes whom."
            else
                "Costs you paid, like food or the hall. They come off the balance; guests aren't charged a share.",
            color = colors.muted,
            style = sans(14),
        )
    }
}
