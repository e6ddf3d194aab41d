/*
 * Shows a red link worded for a refund or a cancellation, with the matching explanation below it.
 * Tapping the link only sets the shared askRefundState to 1. Any confirmation step is left to
 * whatever reads that state.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Refund or cancel link for a gift; asks for confirmation unless work is in progress. */
internal class GiftRefundRow(
    private val kind: String,
    private val busyState: MutableState<Boolean>,
    private val askRefundState: MutableIntState
) {

    @Composable
    operator fun invoke(formCard: ColumnScope) {
        // Only the exact kind "card" gets refund wording. Any other string, including an empty
        // one, gets cancel wording.
        Text(
            if (kind == "card") "Refund this gift" else "Cancel this gift",
            color = colors.err, style = sans(17, FontWeight.Bold),
            modifier = Modifier
                .fillMaxWidth()
                .clickableNoRipple {
                    // Taps are ignored while busyState is true, so no request is raised during a
                    // running action. Tapping again while the state is already 1 changes nothing.
                    if (!busyState.value) {
                        askRefundState.intValue = 1
                    }
                }
                .padding(vertical = 6.dp),
        )
        // Uses the same "card" check as the link above, so the label and its explanation always
        // match.
        Text(
            if (kind == "card") "For a wrong amount or a mistake. The full amount goes back to the donor's card in 3 to 5 business days and the receipt is voided."
            else "For a gift entered by mistake. The gift is taken off your list and its receipt is voided.",
            color = colors.muted, style = sans(14),
        )
    }
}
