/*
 * The buyer's page of one event. On opening, it loads the registration options; until they arrive,
 * only the event's own details show. Once they arrive, the page shows one of four things: a done
 * message, a closed note, a sold-out note, or the form, which becomes a waitlist form when
 * seatsLeft is 0. The form collects a head count or per-group counts, a pay-what-you-can amount,
 * an answer, a name, an email and a pay method; the button is enabled only when ready holds.
 * Registering sets the done message and, for non-e-transfer payments, opens the pay link. The
 * report links at the bottom send one reason and are then replaced by the reply.
 */
package ca.elrilia.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** The buyer's page of an event: when, where, price and seats; register or RSVP, pay, join the waitlist, report. */
@Composable
fun EventDetailScreen(event: EventItem, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps the same client across recompositions.
    val client = remember { EventsClient() }
    var options by remember { mutableStateOf<RegisterOptions?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf<String?>(null) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var quantity by remember { mutableStateOf(1) }
    // Maps a group id to its head count; as a state map, each Stepper change redraws the page.
    val groups = remember { mutableStateMapOf<String, Int>() }
    var answer by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var payMethod by remember { mutableStateOf("card") }
    var reporting by remember { mutableStateOf(false) }
    val reported = remember { mutableStateOf<String?>(null) }
    BackHandler(onBack = onClose)
    // Keyed on event.id. A pay-what-you-can suggestion prefills the amount, for example 1500 cents
    // as "15.00". The pay method defaults to the first one offered, or "card" when none are.
    LaunchedEffect(event.id) {
        try {
            options = client.registerOptions(event.id).also { o ->
                o.rules.pwyc?.let { amount = "%.2f".format(it.suggestedCents / 100.0) }
                payMethod = o.payMethods.firstOrNull() ?: "card"
            }
        } catch (e: Exception) {
            error = e.message
        }
    }
    Column(
        Modifier.fillMaxSize().background(colors.paper).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Close", Modifier.clickableNoRipple(onClose).padding(vertical = 6.dp), color = colors.brand, style = sans(17, FontWeight.Bold))
        Text(event.title, style = serif(30, FontWeight.SemiBold), color = colors.ink)
        if (event.host.name.isNotEmpty()) Text("Hosted by ${event.host.name}", style = sans(16), color = colors.muted)
        FormCard {
            LabeledField("When", event.whenText(), InputType.None)
            LabeledField("Where", event.venueName, InputType.None)
            if (event.venueAddress.isNotEmpty()) Text(event.venueAddress, style = sans(15), color = colors.muted)
            LabeledField("Price", event.priceText, InputType.None)
            (options?.seatsLeft ?: event.seatsLeft)?.let { LabeledField("Seats left", it.toString(), InputType.None) }
        }
        if (event.description.isNotEmpty()) Text(event.description, style = sans(17), color = colors.ink)
        val o = options
        when {
            // done is checked first, so after registering the form is replaced by the message.
            done != null -> FormCard { Text(done!!, style = sans(17), color = colors.verified) }
            o == null -> {}
            o.closed -> Text("Registration is closed.", style = sans(17), color = colors.muted)
            // With seatsLeft 0 and a waitlist, this case fails and the form below serves as the
            // waitlist form; a null seatsLeft never matches 0.
            o.seatsLeft == 0 && !o.waitlist -> Text("Sold out.", style = sans(17), color = colors.muted)
            else -> FormCard(if (o.seatsLeft == 0) "Full: join the waitlist" else if (o.rsvp) "RSVP" else "Register") {
                o.rules.sponsor?.let { Text("Sponsored by ${it.name}", style = sans(15), color = colors.muted) }
                // The most per stepper is the smaller of maxQuantity and the seats left when seats
                // remain. For example, maxQuantity 8 with 3 seats left gives 3, while 0 or null
                // seats left give 8. Each group stepper gets its own 0..most range.
                val most = if (o.seatsLeft != null && o.seatsLeft > 0) minOf(o.maxQuantity, o.seatsLeft) else o.maxQuantity
                if (o.groups.isEmpty()) {
                    Stepper(quantity, 1..most, { quantity = it }) { Text("$quantity ${if (quantity == 1) "person" else "people"}", style = sans(17)) }
                } else o.groups.forEach { g ->
                    val n = groups[g.id] ?: 0
                    Stepper(n, 0..most, { groups[g.id] = it }) {
                        Text("${g.label}: $n" + if (g.priceCents > 0) " · ${money(g.priceCents, o.currency)}" else "", style = sans(17))
                    }
                }
                o.rules.pwyc?.let { LabeledField("Pay what you can, each (at least ${money(it.minCents, o.currency)})", amount, { amount = it }, KeyboardType.Decimal) }
                o.question?.let { LabeledField(it + if (o.questionRequired) "" else " (optional)", answer, { answer = it }) }
                LabeledField("Name", name, { name = it })
                LabeledField(Strings.EMAIL, email, { email = it }, KeyboardType.Email)
                // The pay-method choice shows only for paid events that offer more than one method
                // and only when not joining the waitlist.
                if (o.pricing != "free" && o.payMethods.size > 1 && o.seatsLeft != 0) {
                    o.payMethods.forEach { m ->
                        FormToggle(if (m == "etransfer") "Interac e-Transfer" else "Card", payMethod == m, null) { payMethod = m }
                    }
                }
                // The head count is the single stepper's value, or the sum over all groups when
                // groups exist.
                val people = if (o.groups.isEmpty()) quantity else groups.values.sum()
                // cents is null when the event has no pay-what-you-can rule.
                val cents = o.rules.pwyc?.let { parseCents(amount) }
                // A null cents becomes −1, so a missing or unreadable amount fails the minimum
                // check. The email only needs to contain "@".
                val ready = !busy && people > 0 && name.isNotBlank() && email.contains("@") &&
                    (!o.questionRequired || answer.isNotBlank()) && (o.rules.pwyc == null || (cents ?: -1) >= o.rules.pwyc.minCents)
                PrimaryButton(if (o.seatsLeft == 0) "Join the waitlist" else if (o.rsvp) "RSVP" else "Register", enabled = ready) {
                    busy = true
                    scope.launch {
                        try {
                            // groups.toMap() sends a snapshot of the counts, which is empty when
                            // the event has no groups. The waitlist flag is seatsLeft == 0.
                            val r = client.register(event.id, name.trim(), email.trim(), people, groups.toMap(), answer, cents, payMethod, o.seatsLeft == 0)
                            done = when {
                                o.seatsLeft == 0 -> "You're on the waitlist. We'll email you if a seat opens."
                                // The e-transfer instructions show only when the reply has a
                                // payUrl; otherwise the plain registered message is used.
                                payMethod == "etransfer" && r.payUrl != null -> "You're registered. Send the Interac e-Transfer to ${o.etransferEmail}; your ticket is in Tickets."
                                else -> "You're registered. Your ticket is in Tickets."
                            }
                            // For e-transfer the pay link is never opened.
                            if (payMethod != "etransfer") r.payUrl?.let { openPayment(ctx, it) }
                            // The error is cleared only after a successful call.
                            error = null
                        } catch (e: Exception) {
                            error = e.message
                        } finally {
                            busy = false
                        }
                    }
                }
            }
        }
        error?.let { ErrorNote(it) }
        reported.value?.let { Text(it, style = sans(16), color = colors.muted) }
        // Once a report reply is shown, the report links disappear, so only one reason can be
        // sent.
        if (reported.value == null) {
            Tap("Report this event", colors.muted) { reporting = !reporting }
            // The first value in each pair is the key sent to the server; the second is the label
            // shown.
            if (reporting) listOf("spam" to "Spam or a scam", "wrong" to "Wrong details", "offensive" to "Offensive").forEach { (key, label) ->
                Tap(label) { scope.launch { reportEvent(event, key, reported) } }
            }
        }
    }
}
