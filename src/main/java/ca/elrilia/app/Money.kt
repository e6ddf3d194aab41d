/*
 * Loads one event's money summary from a church or personal API path, shows it as totals, a
 * receipt-style account and guest, bill and transfer sections, and posts actions back to the same
 * path. EventMoneyScreen owns all the state: loaded data, an error, a note, and four selections
 * that open the payment form, the bill form, the refund dialog or the settle dialog. Every change
 * goes through act, which posts a JSON body and replaces data with the summary the server returns,
 * so no separate reload follows an action. The payment and bill forms replace the whole screen
 * while their selection is set, while refund and settle show dialogs over the main screen.
 */
package ca.elrilia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Per-event money: review totals, record payments, add bills and settle transfers. */

private fun moneyPath(host: EventsHost, eventId: String) =
    if (host.isChurch) "api/church/events/$eventId/money" else "api/me/events/$eventId/money"

/**
 * Sends a GET and decodes the reply as EventMoneyData; network or decoding exceptions are not
 * caught here and reach the caller.
 */
suspend fun money(host: EventsHost, eventId: String): EventMoneyData =
    jsonConfig.decodeFromString(EventMoneyData.serializer(),
        host.client.send(moneyPath(host, eventId), "GET", emptyMap()))

/**
 * Posts the action body to the same path as the GET, so the host's church flag picks the endpoint
 * for reads and writes alike.
 */
suspend fun moneyAction(host: EventsHost, eventId: String, body: JsonObject): Pair<EventMoneyData, Int?> {
    val out = jsonConfig.decodeFromString(MoneyOut.serializer(),
        host.client.send(moneyPath(host, eventId), "POST", body = body))
    // Returns the updated summary with the optional count n, which act uses only for its sent
    // note.
    return out.money to out.n
}

@Composable
fun EventMoneyScreen(host: EventsHost, eventId: String, onClose: () -> Unit) {
    // The selections are held as MutableState objects, not just delegated vars, so the child
    // section classes can set them directly to open a form or dialog.
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<EventMoneyData?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    val payingState = remember { mutableStateOf<EventMoneyData.Guest?>(null) }
    var paying by payingState
    val refundingState = remember { mutableStateOf<EventMoneyData.Guest?>(null) }
    var refunding by refundingState
    val addingState = remember { mutableStateOf(false) }
    var addingExpense by addingState
    val settlingState = remember { mutableStateOf<EventMoneyData.Transfer?>(null) }
    var settling by settlingState

    // On success it replaces data and clears any error; on failure it keeps whatever data was
    // already shown and only sets the error text.
    suspend fun load() {
        try {
            data = money(host, eventId)
            error = null
        } catch (e: Exception) {
            error = e.message
        }
    }
    // Keyed on Unit, so the first load runs once when the screen enters composition and not on
    // later recompositions.
    LaunchedEffect(Unit) { load() }

    // The note is cleared before the request starts, so a stale "Sent to" message never shows
    // beside a new result.
    fun act(body: JsonObject, sent: Boolean = false) {
        note = null
        scope.launch {
            try {
                val (m, n) = moneyAction(host, eventId, body)
                data = m
                error = null
                // A missing count reads as zero, for example n = null gives "Sent to 0
                // households."
                if (sent) note = "Sent to ${n ?: 0} households."
            } catch (e: Exception) {
                error = e.message
            }
        }
    }

    // Falls back to "cad" until the first load has returned a currency.
    val cur = data?.currency ?: "cad"

    // Sub-screens handled with early returns so they fill the surface.
    paying?.let { guest ->
        PaymentScreen(guest, cur, { paying = null }, { cents, method, direction ->
            act(obj("action" to "recordPayment", "payment" to mapOf(
                "registrationId" to guest.id, "amountCents" to cents, "method" to method, "direction" to direction)))
            // The form closes as soon as the request is launched; the new figures arrive later
            // through data, or an error shows on the main screen.
            paying = null
        }); return
    }
    // The bill form needs loaded data to know whether the event is split, so the flag alone does
    // nothing before the first load; a null party list is sent as "all".
    if (addingExpense && data != null) {
        ExpenseScreen(data!!, { addingExpense = false }, { title, cents, paidBy, parties ->
            act(obj("action" to "addExpense", "expense" to mapOf(
                "title" to title, "amountCents" to cents, "paidBy" to paidBy, "parties" to (parties ?: "all"))))
            addingExpense = false
        }); return
    }

    SubScreen("Money", onClose) {
        val d = data
        if (d == null) {
            // Before any data arrives, a failed load shows only the error card, otherwise a
            // spinner.
            if (error != null) { FormCard(null) { ErrorNote(error!!) } } else CircularProgressIndicator(color = colors.brand)
        } else {
            // Once data exists, an error from a later load or action shows above the last good
            // figures instead of hiding them.
            if (error != null) ErrorNote(error!!)
            if (note != null) Text(note!!, style = sans(13, FontWeight.Medium), color = colors.verified)
            TotalsGrid(d)
            GroceryCard(d)
            // Each section gets the state holders and act, and opens forms or dialogs by setting
            // those holders.
            FormCard("Guests") { with(EventMoneyGuestsContent(d, payingState, cur, refundingState, ::act)) { invoke() } }
            FormCard(if (d.split) "Bills" else "Costs") { with(EventMoneyBillsContent(d, cur, addingState, ::act)) { Content() } }
            // Transfers and settlements appear only when the event splits costs; otherwise the
            // bills card is titled "Costs".
            if (d.split) FormCard("Who pays whom") {
                TransferRows(d, cur, settlingState, ::act)(this)
                SettlementRows(d, cur, ::act)(this)
            }
            if (d.etransfers.isNotEmpty()) FormCard("e-Transfers to check") { d.etransfers.forEach { InfoRow(it.fromName, money(it.amountCents, cur)) } }
        }
    }

    // The dialogs are composed after the main screen and are only reached when no form has
    // returned early.
    refunding?.let { guest ->
        AlertDialog(
            onDismissRequest = { refunding = null },
            confirmButton = {
                TextButton(onClick = {
                    act(obj("action" to "refundGuest", "registrationId" to guest.id))
                    refunding = null
                }) { Text("Refund guest", style = sans(17, FontWeight.Bold), color = colors.err) }
            },
            dismissButton = { TextButton(onClick = { refunding = null }) { Text("Cancel") } },
            title = { Text("Refund ${guest.name}'s card?", style = sans(18, FontWeight.Bold)) },
            text = { Text("We'll refund their card payment(s) back to them.", style = sans(16), color = colors.muted) },
            containerColor = colors.surface,
        )
    }

    // The confirm slot is left empty and the settle action sits inside the text column, below the
    // warning about money changing hands.
    settling?.let { transfer ->
        AlertDialog(
            onDismissRequest = { settling = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { settling = null }) { Text("Cancel") } },
            title = {
                Text("${transfer.fromName} pays ${transfer.toName} · ${money(transfer.amountCents, cur)}",
                    style = sans(18, FontWeight.Bold))
            },
            text = {
                Column {
                    Text("Only mark this settled once the money has actually changed hands.",
                        style = sans(16), color = colors.muted)
                    TextButton(onClick = {
                        act(obj("action" to "settleTransfer", "transferId" to transfer.id))
                        settling = null
                    }) { Text("Mark settled", style = sans(17, FontWeight.Bold), color = colors.brand) }
                }
            },
            containerColor = colors.surface,
        )
    }
}

/**
 * Bold applies to both texts, while bad only turns the value red.
 */
@Composable
private fun MonoRow(label: String, value: String, bold: Boolean = false, bad: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = if (bold) mono(16).copy(fontWeight = FontWeight.Bold) else mono(16), color = colors.ink)
        Text(value, style = if (bold) mono(16).copy(fontWeight = FontWeight.Bold) else mono(16),
            color = if (bad) colors.err else colors.ink)
    }
}

/** The headline figures: what came in, what is still owed, what goes back, and how many people. */
@Composable
private fun TotalsGrid(d: EventMoneyData) {
    // Four label/value pairs split into rows of two form a 2 by 2 grid.
    listOf(
        "Collected" to money(d.collectedCents, d.currency), "Still owed" to money(d.outstandingCents, d.currency),
        "To give back" to money(d.refundsDueCents, d.currency), "People" to "${d.people}",
    ).chunked(2).forEach { pair ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            pair.forEach { (label, value) ->
                Column(Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(colors.sunk).padding(14.dp)) {
                    Text(label, style = sans(14), color = colors.muted)
                    Text(value, style = mono(20).copy(fontWeight = FontWeight.Bold), color = colors.ink)
                }
            }
        }
    }
}

/** The account set out like a till receipt: money in by method, money out, and the net. */
@Composable
private fun GroceryCard(d: EventMoneyData) {
    val cur = d.currency
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(colors.surface)
            .border(1.dp, colors.line, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Methods with a zero total are hidden, so card 5000 and cash 0 shows only a Card row.
        with(d.inByMethod) { listOf("Card" to card, "e-Transfer" to etransfer, "Cash" to cash, "Other" to other) }
            .filter { it.second != 0 }.forEach { (label, c) -> MonoRow(label, money(c, cur)) }
        // Refunds and bills are stored as positive amounts and shown with a leading minus; the
        // sponsor amount is shown as added.
        if (d.refundedCents > 0) MonoRow("Refunded", "-" + money(d.refundedCents, cur))
        if (d.expensesCents > 0) MonoRow("Bills", "-" + money(d.expensesCents, cur))
        if (d.sponsorCents > 0) MonoRow("Sponsor", money(d.sponsorCents, cur))
        // The net is shown as the server computed it, not summed from the rows above, and turns
        // red when below zero.
        MonoRow("Net", money(d.netCents, cur), bold = true, bad = d.netCents < 0)
    }
}

/** How a guest chose to pay, in words. */
fun methodText(method: String): String = when (method) {
    "card" -> "Pays by card"
    "etransfer", "bank_transfer" -> "Pays by e-Transfer"
    "cash" -> "Pays in cash"
    else -> "Pays another way"
}

// MARK: - Record payment / add expense

@Composable
private fun PaymentScreen(
    guest: EventMoneyData.Guest, currency: String, onClose: () -> Unit,
    save: (Int, String, String) -> Unit,
) {
    // Prefills the amount with the balance due, for example 1250 cents becomes "12.50"; a zero or
    // negative balance leaves it empty.
    var amount by remember { mutableStateOf(if (guest.balanceCents > 0) "%.2f".format(guest.balanceCents / 100.0) else "") }
    var method by remember { mutableStateOf("cash") }
    var refund by remember { mutableStateOf(false) }
    SubScreen(guest.name, onClose) {
        FormCard(null) {
            // The paid, added and due breakdown appears only while the guest owes money.
            if (guest.balanceCents > 0) {
                LabeledField("What they paid", EventMoney.format(guest.paidCents, currency), InputType.None)
                LabeledField("Added since", "+${EventMoney.format(guest.skewCents, currency)} from guest changes", InputType.None)
                LabeledField("Balance due", EventMoney.format(guest.balanceCents, currency), InputType.None)
            }
            // The whole row flips the refund flag through clickableNoRipple, and the toggle's own
            // callback sets it as well.
            Row(Modifier.fillMaxWidth().clickableNoRipple { refund = !refund }, verticalAlignment = Alignment.CenterVertically) {
                FormToggle("Refund a payment", refund, null) { refund = it }
            }
            LabeledField(if (refund) "Refund amount" else "Amount paid", amount, InputType.Decimal) { amount = it }
            // A read-only field showing the raw method value; the buttons below are the only way
            // to change it.
            LabeledField("How they paid", method, InputType.None)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Card is not among the choices, so a payment recorded here is always cash, bank
                // transfer or other.
                listOf("cash" to "Cash", "bank_transfer" to "E-Transfer", "offline_other" to "Other").forEach { (value, label) ->
                    Button(onClick = { method = value }, colors = ButtonDefaults.buttonColors(
                        containerColor = if (method == value) colors.brand else colors.sunk,
                        contentColor = if (method == value) colors.onBrand else colors.ink),
                        shape = RoundedCornerShape(22.dp), contentPadding = PaddingValues(0.dp),
                        modifier = Modifier.weight(1f).defaultMinSize(minHeight = 44.dp)) { Text(label, maxLines = 1) }
                }
            }
        }
        // Text that parseCents cannot parse counts as 0, which keeps Save disabled.
        val cents = parseCents(amount) ?: 0
        PrimaryButton("Save", enabled = cents > 0) {
            // The amount is always positive, and the direction, "refund" or "in", carries which
            // way the money moved.
            save(cents, method, if (refund) "refund" else "in")
        }
    }
}

@Composable
private fun ExpenseScreen(
    money: EventMoneyData, onClose: () -> Unit,
    save: (String, Int, String?, List<String>?) -> Unit,
) {
    // The fields are held as MutableState objects so the section classes can write them while this
    // screen reads their values.
    val titleState = remember { mutableStateOf("") }
    val title by titleState
    val amountState = remember { mutableStateOf("") }
    val amount by amountState
    val paidByState = remember { mutableStateOf<String?>(null) }
    val paidBy by paidByState
    val everyoneState = remember { mutableStateOf(true) }
    val everyone by everyoneState
    val chosenState = remember { mutableStateOf(setOf<String>()) }
    val chosen by chosenState
    SubScreen("Add bill", onClose) {
        FormCard(null) { with(ExpenseFieldsSection(titleState, amountState)) { invoke() } }
        if (money.split) {
            FormCard("Who paid?") { with(ExpensePaidBySection(money, paidByState)) { invoke() } }
            FormCard("Shared by") { with(ExpenseSplitSection(money, everyoneState, chosenState)) { invoke() } }
        }
        val cents = parseCents(amount) ?: 0
        // Needs a trimmed title of at least two characters and a positive amount; in split mode it
        // also needs everyone or at least one chosen party, so " Ice " with 0 cents stays
        // disabled.
        val enabled = title.trim().length >= 2 && cents > 0 && (!money.split || everyone || chosen.isNotEmpty())
        PrimaryButton("Add bill", enabled = enabled) {
            // Outside split mode the payer is sent as null, and a null party list stands for
            // everyone.
            save(title.trim(), cents, if (money.split) paidBy else null,
                if (everyone || !money.split) null else chosen.toList())
        }
    }
}
