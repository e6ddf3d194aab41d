/*
 * Renders the pricing part of an event form as a Compose section. It reads and writes an
 * EventDraft held in shared MutableState, plus separate total, headcount and price states that the
 * caller passes in. Each callback replaces draft.value with a modified copy rather than mutating
 * it, so recomposition shows the new choice. The chosen pricing mode decides which fields appear.
 * Split cost with pay-later asks only for an email. Split without pay-later offers a total, a
 * headcount and a suggested share that fills the per-person price. Tickets ask for a price.
 * Tickets and immediate split then show payment-method switches.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Keeps no state of its own: the caller owns all five holders, so whatever is typed here lives as
 * long as the caller keeps them. The total, headcount and price are held as raw text or a count
 * outside the draft.
 */
internal class PriceSection(
    private val host: EventsHost,
    private val draft: MutableState<EventDraft>,
    private val totalText: MutableState<String>,
    private val people: MutableIntState,
    private val priceText: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Each option pairs the value stored in draft.pricing with its label. "split" is offered
        // only when host.isChurch is false. The branches below test draft.value.pricing rather
        // than this list, so a draft already set to "split" still shows the split fields.
        val pricingOptions = buildList {
            add("free" to "Free")
            add("ticket" to "Tickets")
            if (!host.isChurch) add("split" to "Share the cost")
        }
        Choice(
            options = pricingOptions,
            selected = draft.value.pricing,
            onSelect = { draft.value = draft.value.copy(pricing = it) },
        )

        // The branches here and at the payment switches below both depend on pricing and payLater,
        // so they must stay in step when a mode is added.
        if (draft.value.pricing == "split") {
            // When on, the cost is settled after the event, so no total or price is asked here.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Settle up after the event by e-Transfer", Modifier.weight(1f), color = colors.ink, style = sans(17))
                Switch(
                    checked = draft.value.payLater,
                    onCheckedChange = { draft.value = draft.value.copy(payLater = it) },
                    colors = SwitchDefaults.colors(checkedTrackColor = colors.brand),
                )
            }

            if (draft.value.payLater) {
                // Only the e-Transfer email is asked for.
                Text("No total or banking needed now. Add the bills later and everyone sees what they owe.", color = colors.muted, style = sans(14))
                LabeledField("Email you take e-Transfers at", draft.value.etransferEmail, { draft.value = draft.value.copy(etransferEmail = it) })
                Text("Guests send what they owe here. Leave it empty if you already saved it.", color = colors.muted, style = sans(14))
            } else {
                // A null result from parseCents counts as 0 cents, so an empty or unreadable total
                // still lets the section render.
                val total = parseCents(totalText.value) ?: 0
                LabeledField("Total cost ($)", totalText.value, { totalText.value = it })

                // The stepper is given the range 1..1000 and writes the count straight back into
                // the shared people state.
                Stepper(people.intValue, 1..1000, { people.intValue = it }, { Text("${people.intValue} people") })

                val toShare = EventMoney.suggestedShare(total, people.intValue)
                // The shortcut button appears only for a positive share.
                if (toShare > 0) {
                    SecondaryButton("Use ${EventMoney.format(toShare, "cad")} each") {
                        // Converts the share from cents to dollars with two decimals, so 2550
                        // becomes "25.50". The result is written into priceText, which makes the
                        // field below show it; the person can still edit it there.
                        priceText.value = "%.2f".format(toShare / 100.0)
                    }
                }

                LabeledField("Each person pays ($)", priceText.value, { priceText.value = it })
            }
        } else if (draft.value.pricing == "ticket") {
            LabeledField("Price per person ($)", priceText.value, { priceText.value = it })
        }

        // The payment switches appear for tickets, and for split only when paying now. Free events
        // and pay-later split skip them entirely.
        if (draft.value.pricing == "ticket" || (draft.value.pricing == "split" && !draft.value.payLater)) {
            // Payment methods the organizer accepts.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Card, Apple Pay or Google Pay", Modifier.weight(1f), color = colors.ink, style = sans(17))
                Switch(
                    checked = draft.value.payCard,
                    onCheckedChange = { draft.value = draft.value.copy(payCard = it) },
                    colors = SwitchDefaults.colors(checkedTrackColor = colors.brand),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Interac e-Transfer", Modifier.weight(1f), color = colors.ink, style = sans(17))
                Switch(
                    checked = draft.value.payEtransfer,
                    onCheckedChange = { draft.value = draft.value.copy(payEtransfer = it) },
                    colors = SwitchDefaults.colors(checkedTrackColor = colors.brand),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Cash", Modifier.weight(1f), color = colors.ink, style = sans(17))
                Switch(
                    checked = draft.value.payCash,
                    onCheckedChange = { draft.value = draft.value.copy(payCash = it) },
                    colors = SwitchDefaults.colors(checkedTrackColor = colors.brand),
                )
            }

            if (draft.value.payEtransfer) {
                // The e-Transfer email is only asked for when e-Transfer is on.
                LabeledField("Email you take e-Transfers at", draft.value.etransferEmail, { draft.value = draft.value.copy(etransferEmail = it) })
                Text("They pay you by e-Transfer and you mark it received. Leave the email empty if you already saved it.", color = colors.muted, style = sans(14))
            }
        }
        // Shown in every mode except "free", including pay-later split.
        if (draft.value.pricing != "free") Text("Event payments aren't donations, so they don't come with a tax receipt.", color = colors.muted, style = sans(14))
    }
}
