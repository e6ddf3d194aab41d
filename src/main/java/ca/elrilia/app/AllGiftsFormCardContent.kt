/*
 * Renders a gift-list filter form with a period menu, a custom date range and a status choice, all
 * backed by MutableState holders the caller owns and passes in. Composition only reads these
 * holders, while click and menu callbacks write them, so each change triggers recomposition of
 * whatever reads them. The date rows appear only when the period is Custom, and the status state
 * uses null where the UI shows "any".
 */
package ca.elrilia.app

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import java.time.LocalDate

internal class AllGiftsFormCardContent(
    private val context: Context,
    private val periodMenu: MutableState<Boolean>,
    private val period: MutableState<Period>,
    private val from: MutableState<LocalDate>,
    private val to: MutableState<LocalDate>,
    private val status: MutableState<String?>
) {
    /**
     * DatePickerDialog counts months from 0 while LocalDate counts from 1, hence the -1 when
     * opening and the +1 in the callback; March opens as month 2 and comes back as LocalDate month
     * 3.
     */
    private fun pickDate(current: LocalDate, set: (LocalDate) -> Unit) = DatePickerDialog(
        context,
        { _, y, m, d -> set(LocalDate.of(y, m + 1, d)) },
        current.year,
        current.monthValue - 1,
        current.dayOfMonth
    ).show()

    @Composable
    fun ColumnScope.invoke() {
        // Each pair is stored value to shown label; "any" means no status filter and is turned
        // into null on the last line.
        val statuses = listOf("any" to "Any", "succeeded" to "Received", "pending" to "Waiting", "refunded" to "Refunded")
        Box {
            Row(
                Modifier.fillMaxWidth().clickableNoRipple { periodMenu.value = true },
                Arrangement.SpaceBetween,
                Alignment.Top
            ) {
                Text("When", color = colors.ink, style = sans(17))
                Text(period.value.label, color = colors.brand, style = sans(17, FontWeight.Bold))
            }
            // Visibility is driven by periodMenu, which the row above sets to true; both
            // dismissing the menu and picking an entry set it back to false.
            DropdownMenu(periodMenu.value, { periodMenu.value = false }) {
                Period.entries.forEach {
                    DropdownMenuItem(
                        text = { Text(it.label) },
                        onClick = {
                            period.value = it
                            periodMenu.value = false
                        }
                    )
                }
            }
        }
        // Leaving Custom hides these rows without resetting from and to, so earlier custom dates
        // stay in state.
        if (period.value == Period.Custom) {
            // Picked dates are clamped so that "from" never falls after "to".
            Row(
                Modifier.fillMaxWidth().clickableNoRipple { pickDate(from.value) { from.value = minOf(it, to.value) } },
                Arrangement.SpaceBetween,
                Alignment.Top
            ) {
                Text("From", color = colors.ink, style = sans(17))
                Text(from.value.format(dateFmt), color = colors.brand, style = sans(17, FontWeight.Bold))
            }
            Row(
                Modifier.fillMaxWidth().clickableNoRipple { pickDate(to.value) { to.value = maxOf(it, from.value) } },
                Arrangement.SpaceBetween,
                Alignment.Top
            ) {
                Text("To", color = colors.ink, style = sans(17))
                Text(to.value.format(dateFmt), color = colors.brand, style = sans(17, FontWeight.Bold))
            }
        }
        // A null status selects "any", and picking "any" writes null, so the state never holds the
        // string "any".
        Choice(statuses, status.value ?: "any") { status.value = if (it == "any") null else it }
    }
}
