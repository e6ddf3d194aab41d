/*
 * Draws a single-choice list of who paid: the organizer first, then each guest in money.guests
 * order, with the tapped row stored in the shared paidBy state.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Who paid: the organizer (null) or one of the guests. */
class ExpensePaidBySection(
    private val money: EventMoneyData,
    private val paidBy: MutableState<String?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The organizer row is selected only while paidBy holds null, which is what tapping it
        // stores.
        Pick("Organizer (${money.hostName})", paidBy.value == null) {
            paidBy.value = null
        }
        money.guests.forEach { guest ->
            Pick(guest.name, paidBy.value == guest.id) {
                paidBy.value = guest.id
            }
        }
    }
}
