/*
 * Builds the admin Gifts tab and the screens it opens: a dashboard of totals loaded through the
 * session, a paged and filterable list of all gifts, a single gift's page with receipt and refund
 * actions, and an e-Transfer confirmation form. DashboardScreen keeps in its own state which
 * sub-screen is open and returns early into that screen, so only one shows at a time, and closing
 * one bumps a counter that reloads the summary. Every server call goes through AdminSession.call,
 * and the gift page sends its actions through runGift, which shares busy, error and note states
 * with the receipt and refund pieces.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A day as the admin screens show it. */
val dateFmt: DateTimeFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)

/** A day and time as the admin screens show them. */
val dateTimeFmt: DateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)

/**
 * Runs one action on a gift through the session; on success the gift is replaced and [done]'s
 * text becomes the note, on failure the error shows. Busy guards the buttons meanwhile.
 */
internal fun runGift(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>, note: MutableState<String>,
    session: AdminSession, gift: MutableState<GiftDetail>, done: (GiftDetail) -> String,
    action: suspend (ChurchApi) -> GiftDetail,
) {
    // Set before the launch, so the controls guarded by busy turn off from the click itself and
    // any earlier error or note is gone before the new result.
    busy.value = true; error.value = ""; note.value = ""
    scope.launch {
        try {
            // The action is given the session's ChurchApi; the GiftDetail it returns replaces the
            // whole gift, which redraws every card built from it.
            val g = session.call(action)
            gift.value = g
            // done receives the fresh gift, so the note may be built from it.
            note.value = done(g)
        } catch (e: Exception) {
            // Any failure shows its message, or the generic text when the exception carries none.
            error.value = e.message ?: "Something went wrong. Please try again."
        }
        // Reached after both success and failure, so busy is reset either way.
        busy.value = false
    }
}

/**
 * The Gifts tab: this week's and this year's totals, givers this month, e-Transfers to confirm,
 * a pending payout, the recent gifts, and from there all gifts and each gift's page.
 */
@Composable
fun DashboardScreen(session: AdminSession) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the first load succeeds; a later failed reload keeps the last summary and only
    // sets error.
    var summary by remember { mutableStateOf<Summary?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // LaunchedEffect is keyed on this counter, so each increment cancels any running load and
    // starts a new one.
    var reload by remember { mutableIntStateOf(0) }
    // giftId is checked first, then etransfer, then allGifts, so a gift opened from the full list
    // takes over while allGifts stays set.
    var giftId by remember { mutableStateOf<String?>(null) }
    var etransfer by remember { mutableStateOf<Summary.Etransfer?>(null) }
    var allGifts by remember { mutableStateOf(false) }
    LaunchedEffect(reload) {
        try {
            // error is cleared only after a successful load.
            summary = session.call { it.loadSummary() }; error = null
        } catch (e: Exception) { error = e.message }
    }
    val s = summary
    // Viewers see the gifts but change nothing.
    val canEdit = s?.me?.role != "member"
    // Falls back to "cad" until the summary names the church's currency.
    val currency = s?.church?.currency ?: "cad"
    // A gift or an e-Transfer opens over the list it was picked from; closing it reloads the totals.
    giftId?.let { return GiftScreen(session, it, canEdit) { giftId = null; reload++ } }
    etransfer?.let { return EtransferScreen(session, it, currency) { etransfer = null; reload++ } }
    // Closing a gift opened from this list clears giftId while allGifts is still true, so the list
    // returns; it left composition meanwhile, so its search and filters start afresh.
    if (allGifts) return AllGiftsScreen(session, currency, { giftId = it }) { allGifts = false }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (s == null) {
            // Before the first summary, this shows the load error if one came back, otherwise a
            // spinner.
            error?.let { ErrorNote(it) } ?: CircularProgressIndicator(color = colors.brand)
            return@Column
        }
        Text(s.church.name, style = serif(30, FontWeight.SemiBold), color = colors.ink)
        FormCard {
            InfoRow("This week", "${money(s.stats.weekCents, currency)} · ${s.stats.weekGifts} gifts")
            InfoRow("This year", "${money(s.stats.yearCents, currency)} · ${s.stats.yearGifts} gifts")
            InfoRow("Givers this month", s.stats.giversThisMonth.toString())
        }
        // Needs both the canConfirm flag and at least one e-Transfer; a null list hides the card
        // just as an empty one does.
        if (s.canConfirm && !s.etransfers.isNullOrEmpty()) {
            FormCard("e-Transfers to confirm") {
                s.etransfers.forEach { et ->
                    Tap("${et.donor ?: "Anonymous"} · ${money(et.amountCents, currency)}") { etransfer = et }
                }
            }
        }
        s.pendingPayout?.let { p ->
            FormCard("Payout waiting") {
                // effectiveAt is parsed as an ISO instant and shown in the device's zone; a
                // missing or unparsable value gives null, the ", from" part is dropped and the
                // line reads "Asked for by <name>."
                val from = p.effectiveAt?.let { at ->
                    runCatching { Instant.parse(at).atZone(ZoneId.systemDefault()).format(dateTimeFmt) }.getOrNull()
                }
                Text(
                    "Asked for by ${p.requestedBy}" + (from?.let { ", from $it" } ?: "") + ".",
                    style = sans(16), color = colors.ink,
                )
                if (s.canConfirm) {
                    // This is the screen's shared error, so a failed summary reload also shows
                    // here, and a payout failure stays until the next successful load clears it.
                    error?.let { ErrorNote(it) }
                    // The first of each pair is the action string passed to payout, the second the
                    // button label.
                    listOf("approve" to "Approve the payout", "cancel" to "Cancel it").forEach { (action, label) ->
                        Tap(label) {
                            scope.launch {
                                try {
                                    // reload++ runs only when payout returns normally, so the
                                    // totals and this card refresh only after success.
                                    session.call { it.payout(p.id, action) }; reload++
                                } catch (e: Exception) { error = e.message }
                            }
                        }
                    }
                }
            }
        }
        // The label follows stripeReady; both labels lead to the same openPayouts call.
        Tap(if (s.church.stripeReady) "Payout settings on the web" else "Set up payouts on the web") {
            scope.openPayouts(session, ctx)
        }
        FormCard("Recent gifts") {
            // With no gifts only the empty note shows; See all gifts is offered either way.
            if (s.gifts.isEmpty()) Text("No gifts yet.", style = sans(16), color = colors.muted)
            s.gifts.forEach { g -> GiftLine(g, currency) { giftId = g.id } }
            Tap("See all gifts") { allGifts = true }
        }
    }
}

/** One gift in a list: donor, fund, when and status, and the amount. */
@Composable
private fun GiftLine(g: Summary.Gift, currency: String, onClick: () -> Unit) {
    // hasTime picks the date-and-time format, otherwise only the date is shown; both are in the
    // device's zone.
    val day = g.instant.atZone(ZoneId.systemDefault()).format(if (g.hasTime) dateTimeFmt else dateFmt)
    // Only these three statuses get a suffix; any other, such as "succeeded", maps to null and
    // adds nothing through orEmpty. A "refunded" gift reads "fund · day · Refunded".
    val status = mapOf("pending" to " · Waiting", "refunded" to " · Refunded", "not_received" to " · Not received")[g.status]
    Row(Modifier.fillMaxWidth().clickableNoRipple(onClick).padding(vertical = 6.dp)) {
        Column(Modifier.weight(1f)) {
            Text(g.donor ?: "Anonymous", style = sans(17, FontWeight.Bold), color = colors.ink)
            Text("${g.fund} · $day${status.orEmpty()}", style = sans(14), color = colors.muted)
        }
        Text(money(g.amountCents, currency), style = sans(17, FontWeight.Bold), color = colors.ink)
    }
}

/** The days a period covers, as from and to; all time is neither. */
private fun periodDays(p: Period, from: LocalDate, to: LocalDate): Pair<LocalDate?, LocalDate?> {
    // Every fixed period is measured from the device's current date and ends today, except
    // LastMonth.
    val today = LocalDate.now()
    return when (p) {
        Period.All -> null to null
        Period.Today -> today to today
        // with(DayOfWeek.MONDAY) stays inside the ISO week: on a Wednesday it goes back two days,
        // on a Sunday six, and on a Monday start and end are the same day.
        Period.Week -> today.with(DayOfWeek.MONDAY) to today
        Period.Month -> today.withDayOfMonth(1) to today
        // From the first of the previous month to the day before the first of this month, so the
        // whole previous month whatever its length.
        Period.LastMonth -> today.minusMonths(1).withDayOfMonth(1) to today.withDayOfMonth(1).minusDays(1)
        Period.Year -> today.withDayOfYear(1) to today
        // Only Custom uses the picked dates; every other period ignores from and to.
        Period.Custom -> from to to
    }
}

/** All gifts: search by donor, a period and a status, a page at a time. */
@Composable
private fun AllGiftsScreen(session: AdminSession, currency: String, onOpen: (String) -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var q by remember { mutableStateOf("") }
    val periodMenu = remember { mutableStateOf(false) }
    val period = remember { mutableStateOf(Period.All) }
    val from = remember { mutableStateOf(LocalDate.now().withDayOfMonth(1)) }
    val to = remember { mutableStateOf(LocalDate.now()) }
    val status = remember { mutableStateOf<String?>(null) }
    var page by remember { mutableStateOf<GiftPage?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Recomputed on each composition, so switching the period or picking a custom date changes
    // start or end and retriggers the effect below.
    val (start, end) = periodDays(period.value, from.value, to.value)
    // A later page is added to the gifts already shown; offset 0 starts over.
    suspend fun load(offset: Int) {
        try {
            val next = session.call { it.gifts(q.trim(), start, end, status.value, offset) }
            // On an appended page, count, total and more come from the newest response while the
            // gift list grows.
            page = if (offset == 0) next else next.copy(gifts = page?.gifts.orEmpty() + next.gifts)
            error = null
        } catch (e: CancellationException) {
            // A load that the next keystroke or filter cancelled is no failure.
            throw e
        } catch (e: Exception) { error = e.message }
    }
    // Keyed on the filters themselves: any change cancels the running load and fetches from offset
    // 0 again.
    LaunchedEffect(q, start, end, status.value) { load(0) }

    SubScreen("All gifts", onClose) {
        Field(q, { q = it }, "Search by name or email", KeyboardType.Text)
        FormCard { with(AllGiftsFormCardContent(ctx, periodMenu, period, from, to, status)) { invoke() } }
        error?.let { ErrorNote(it) }
        // page is not reset when a filter changes, so the previous results stay on screen until
        // the new first page arrives; the spinner shows only before the first page.
        val p = page ?: return@SubScreen CircularProgressIndicator(color = colors.brand)
        Text("${p.count} found · ${money(p.totalCents, currency)}", style = sans(16, FontWeight.Bold), color = colors.ink)
        p.gifts.forEach { g -> GiftLine(g, currency) { onOpen(g.id) } }
        // The offset is the number of gifts already shown: with 20 on screen, the next request
        // asks from 20.
        if (p.more) Tap("Show more") { scope.launch { load(p.gifts.size) } }
    }
}

/** A gift's page: its details, its receipt (issue, email, view and share the PDF) and a refund. */
@Composable
private fun GiftScreen(session: AdminSession, giftId: String, canEdit: Boolean, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var loaded by remember { mutableStateOf<GiftDetail?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Loads once per giftId; a failure leaves loaded null and shows loadError instead.
    LaunchedEffect(giftId) {
        try { loaded = session.call { it.loadGift(giftId) } } catch (e: Exception) { loadError = e.message }
    }
    SubScreen("Gift", onClose) {
        val first = loaded ?: run {
            loadError?.let { ErrorNote(it) } ?: CircularProgressIndicator(color = colors.brand)
            return@SubScreen
        }
        // These states are remembered only once the gift has loaded, and gift is seeded from that
        // first load; later actions change gift, never loaded.
        val gift = remember { mutableStateOf(first) }
        val busy = remember { mutableStateOf(false) }
        val error = remember { mutableStateOf("") }
        val note = remember { mutableStateOf("") }
        // The issue form starts with the donor's name and email as loaded, or empty when they are
        // absent.
        val name = remember { mutableStateOf(first.donor.orEmpty()) }
        val email = remember { mutableStateOf(first.email.orEmpty()) }
        // Four separate address fields, passed in order to GiftDetailFields.
        val address = remember { List(4) { mutableStateOf("") } }
        val otherEmail = remember { mutableStateOf("") }
        // Used as a flag: 1 shows the refund dialog, 0 hides it.
        val askRefund = remember { mutableIntStateOf(0) }
        var viewing by remember { mutableStateOf(false) }
        val g = gift.value
        FormCard { GiftDetailRows(g) }
        g.refund?.let { Text(it, style = sans(15), color = colors.muted) }
        val receipt = g.receipt
        // A gift with a receipt shows the receipt actions; one without shows the issue form, only
        // to editors and only when canIssue is set.
        if (receipt != null) {
            FormCard("Receipt") {
                GiftReceiptContent(receipt, canEdit, g, scope, session, giftId, busy, error, note, gift, otherEmail, ctx)(this)
                if (receipt.pdfUrl != null) SecondaryButton("View the PDF") { viewing = true }
            }
        } else if (canEdit && g.canIssue) {
            FormCard("Receipt") {
                GiftDetailFields(
                    g, scope, session, giftId, name, email, address[0], address[1], address[2], address[3],
                    busy, error, note, gift,
                )(this)
            }
        }
        if (note.value.isNotEmpty()) Text(note.value, style = sans(16), color = colors.verified)
        if (error.value.isNotEmpty()) ErrorNote(error.value)
        // A gift with no method is treated as a card gift, which picks the "Refund" wording over
        // "Cancel".
        val kind = g.method ?: "card"
        // Refund is offered only to editors and only for a gift whose status is "succeeded".
        if (canEdit && g.status == "succeeded") FormCard { GiftRefundRow(kind, busy, askRefund)(this) }
        if (askRefund.intValue == 1) {
            AlertDialog(
                onDismissRequest = { askRefund.intValue = 0 },
                title = { Text(if (kind == "card") "Refund ${money(g.amountCents, g.currency)}?" else "Cancel this gift?") },
                confirmButton = {
                    Tap(if (kind == "card") "Refund" else "Cancel the gift", colors.err) {
                        // The dialog closes before the refund starts, so busy and the outcome show
                        // on the page itself.
                        askRefund.intValue = 0
                        runGift(scope, busy, error, note, session, gift, { "Done. The receipt was voided." }, { it.refundGift(giftId) })
                    }
                },
                dismissButton = { Tap("Keep it") { askRefund.intValue = 0 } },
            )
        }
        // The viewer needs both a PDF URL on the receipt and viewing set; its dismiss callback
        // clears viewing.
        receipt?.pdfUrl?.let { url -> if (viewing) PdfViewerDialog(url, "Receipt ${receipt.number}") { viewing = false } }
    }
}

/** Confirm that an e-Transfer arrived, on the day it did, or that it never came. */
@Composable
private fun EtransferScreen(session: AdminSession, et: Summary.Etransfer, currency: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val arrived = remember { mutableStateOf(LocalDate.now()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf<String?>(null) }
    // true records the arrival on the date held in arrived; false marks the transfer as never
    // received.
    fun send(received: Boolean) {
        busy = true; error = null
        scope.launch {
            try {
                val receipt = session.call { it.sendEtransferConfirmation(et, received, arrived) }
                // The + binds to the else branch only: received with a returned receipt number
                // reads "Marked as received. Receipt N was issued.", without one just "Marked as
                // received."; not received never mentions a receipt.
                done = if (!received) "Marked as not received." else "Marked as received." +
                    (receipt?.let { " Receipt $it was issued." } ?: "")
            } catch (e: Exception) { error = e.message }
            // busy is reset after success or failure.
            busy = false
        }
    }
    SubScreen("Confirm an e-Transfer", onClose) {
        FormCard { ConfirmEtransferRows(et, currency) }
        // Once done is set the form is replaced by the result, with the transfer's rows still
        // above it.
        done?.let {
            Text(it, style = sans(16), color = colors.verified)
            return@SubScreen
        }
        FormCard { ArrivedDateRow(ctx, arrived) }
        error?.let { ErrorNote(it) }
        // Disabled while busy; the button below checks busy in its handler instead, so neither
        // starts a second send meanwhile.
        PrimaryButton(if (busy) "Saving" else "It arrived", enabled = !busy) { send(true) }
        SecondaryButton("It never arrived") { if (!busy) send(false) }
    }
}
