/*
 * Shows an editable list of age groups for an event draft inside the caller's column, and writes
 * each edit back into the shared draft state. Each group gets a name field, then either a ticket
 * price field or a percent stepper depending on the draft's pricing, plus a Remove link. A button
 * adds a group, and a hint text closes the list. Each edit copies the current list, changes or
 * drops the entry at its index and stores a new draft, so the screen recomposes.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

internal class AgeGroupsContent(val draftState: MutableState<EventDraft>) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            val groups = draftState.value.ageGroups
            groups.forEachIndexed { i, group ->
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Field(
                        group.label,
                        { l ->
                            val cur = draftState.value
                            // Reads the draft when the callback runs, so other changes made since
                            // composition are kept. The new entry is still copied from `group` as
                            // it was at the last composition.
                            val gs = cur.ageGroups.toMutableList(); gs[i] = group.copy(label = l)
                            draftState.value = cur.copy(ageGroups = gs)
                        },
                        "Name, for example Under 5",
                        KeyboardType.Text,
                    )
                    if (draftState.value.pricing == "ticket") {
                        // Text being typed for the price, kept per age group
                        val priceText = remember(group.key) {
                            mutableStateOf(
                                if (group.priceCents > 0) "%.2f".format(group.priceCents / 100.0) else ""
                            )
                        }
                        LabeledField(
                            "Ticket price ($)",
                            priceText.value,
                            { v ->
                                priceText.value = v
                                val cur = draftState.value
                                // Text that `parseCents` rejects stores 0 cents, while the field
                                // still shows what was typed.
                                val gs = cur.ageGroups.toMutableList(); gs[i] = group.copy(priceCents = parseCents(v) ?: 0)
                                draftState.value = cur.copy(ageGroups = gs)
                            },
                        )
                    } else {
                        // The percent is kept between 0 and 300, so a group can pay up to three
                        // times the share.
                        Stepper(group.percent, 0..300, { p ->
                            val cur = draftState.value
                            val gs = cur.ageGroups.toMutableList(); gs[i] = group.copy(percent = p)
                            draftState.value = cur.copy(ageGroups = gs)
                        }) {
                            Text(
                                if (group.percent == 0) "${group.label.ifBlank { "This group" }} pays nothing"
                                else "${group.label.ifBlank { "This group" }} pays ${group.percent}% of the share",
                                color = colors.ink,
                                style = sans(15),
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                    Text(
                        "Remove",
                        color = colors.err,
                        style = sans(14, FontWeight.Bold),
                        modifier = Modifier
                            .clickableNoRipple {
                                val cur = draftState.value
                                // Drops only position `i`, and later groups move down one index.
                                // The price text follows its group because it is keyed by
                                // `group.key`, not by position.
                                draftState.value = cur.copy(ageGroups = cur.ageGroups.filterIndexed { idx, _ -> idx != i })
                            }
                            .padding(vertical = 4.dp),
                    )
                }
            }
            SecondaryButton("Add an age group") {
                val cur = draftState.value
                // A new group starts at 50% under "split" pricing and at 100% otherwise, including
                // "ticket", where it starts with no price.
                draftState.value = cur.copy(ageGroups = cur.ageGroups + AgeGroupDraft(percent = if (draftState.value.pricing == "split") 50 else 100))
            }
            // The hint matches the active pricing mode, giving dollar amounts for tickets and
            // percentages otherwise.
            Text(
                if (draftState.value.pricing == "ticket")
                    "For example: Under 5 pays \$0, ages 5 to 12 pay \$10, adults pay \$20. Guests say how many are coming in each group."
                else
                    "For example: Under 5 pays 0%, ages 5 to 12 pay 50%, adults pay 100% of the share above. Guests say how many are coming in each group.",
                color = colors.muted,
                style = sans(14),
            )
        }
    }
}
