/*
 * Builds the giving flow for one church: an amount form with preset chips, a fund picker and a
 * receipt preview, followed by either a card payment page opened in a custom tab or an Interac
 * e-Transfer details screen. Typed text goes through parseCents and is checked against
 * MIN_CENTS..MAX_CENTS, and the result drives the button label, the chips, the receipt stub and
 * the request values. GiveScreen keeps its flags in MutableState holders and hands them to plain
 * helper functions, which write them from click handlers, a coroutine or a lifecycle observer. A
 * card payment sets the paying flag before the page opens, and the next resume with that flag set
 * closes the screen. A successful e-Transfer request stores TransferInfo, which swaps the form for
 * TransferScreen.
 */
package ca.elrilia.app

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── giving UI ──────────────────────────────────────────────────────────────
private const val MAX_CENTS = 2_500_000   // $25,000 in-app cap
/**
 * The range check in GiveScreen is inclusive, so exactly 200 and exactly 2,500,000 cents both
 * pass, while 199 and 2,500,001 do not.
 */
private const val MIN_CENTS = 200         // $2 minimum
/**
 * Tapping a chip writes whole dollars as text, such as "40", which parses back to 4000 and so
 * highlights that same chip.
 */
private val presets = listOf(2000, 4000, 5000) // $20 / $40 / $50

/**
 * Returns null for anything that is not a plain decimal amount, and GiveScreen treats null as 0,
 * which is invalid.
 */
fun parseCents(text: String): Int? {
    // Currency signs and spaces are dropped and a comma becomes a decimal point, so "$1 234,5"
    // becomes "1234.5". A grouping comma also turns into a point, so "1,234.50" becomes "1.234.50"
    // and fails the pattern.
    val t = text.replace(',', '.').filter { it in "0123456789." }
    // An empty string, a lone "." or ".5" fail, because at least one digit must come before the
    // point.
    if (!t.matches(Regex("""^\d+(\.\d{0,2})?$"""))) return null   // whole dollars or up to 2 decimals
    // With at most two decimals the product is a whole number; "12.5" gives 1250 and "5." gives
    // 500.
    // Past the Int range it stays at Int.MAX_VALUE, above any cap, rather than wrapping.
    return BigDecimal(t).multiply(BigDecimal(100)).min(BigDecimal(Int.MAX_VALUE)).toInt()
}

/**
 * Cents are divided as a Double, so 1250 formats with two fraction digits as 12.50.
 */
fun money(cents: Int, currency: String): String {
    // Formats with the given currency explicitly; CAD uses the en-CA locale,
    // anything else the device locale.
    val code = currency.uppercase(Locale.ROOT)
    val format = NumberFormat.getCurrencyInstance(
        if (currency.equals("cad", ignoreCase = true)) Locale("en", "CA") else Locale.getDefault()
    ).apply {
        // Currency.getInstance throws IllegalArgumentException for a code it does not know, so an
        // unexpected currency code fails here.
        this.currency = Currency.getInstance(code)
        minimumFractionDigits = if (cents % 100 == 0) 0 else 2   // "C$25" not "C$25.00" for whole dollars
        maximumFractionDigits = 2
    }
    // With 205 cents the value 2.05 is shown with two digits; with 2000 the value 20.0 is shown
    // with none.
    return format.format(cents / 100.0)
}

// Rebuilds the base URL, keeping its other query parameters and replacing any
// "amount" and "fund" ones with the given values.
// amount is dollars with two decimals ("20.00"); fund is the fund id.
fun paymentUrl(base: String, amountCents: Int?, fundId: String?): String {
    // Only the query is cleared, so the scheme, host, path and fragment of base carry over
    // unchanged.
    val b = Uri.parse(base).buildUpon().clearQuery()
    // Parameters other than amount and fund keep all of their values, including repeated names,
    // and are written before the new amount and fund.
    Uri.parse(base).queryParameterNames
        .filter { it != "amount" && it != "fund" }
        .forEach { name -> Uri.parse(base).getQueryParameters(name).forEach { b.appendQueryParameter(name, it) } }
    // Integer division and remainder build the text, so 2050 cents gives "20.50" and 5 gives
    // "0.05". A null amount adds nothing, and any amount already in base is still dropped.
    amountCents?.let { b.appendQueryParameter("amount", "%d.%02d".format(it / 100, it % 100)) }
    // A null fund likewise removes any fund parameter that base carried.
    fundId?.let { b.appendQueryParameter("fund", it) }
    return b.build().toString()
}

fun openPayment(context: Context, url: String) {
    // Opens the payment page in a custom tab.
    CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(context, Uri.parse(url))
}

// Giving form for a church: amount, fund choice, card payment and the e-Transfer option.
// The church's giving details are loaded unless preview details are supplied.
@Composable
fun GiveScreen(
    church: Church,
    giveUrl: String = church.giveUrl,
    previewDetails: GiveDetails? = null,
    previewText: String = "",
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // The scope belongs to this composition, so an e-Transfer request that is still running is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Starts as the preview details, or as null until the load below succeeds. While it is null,
    // the screen shows the passed church with no funds and no e-Transfer button.
    var details by remember { mutableStateOf(previewDetails) }
    var text by remember { mutableStateOf(previewText) }
    // Fund, transfer, sending, error and paying are kept as MutableState objects and not only as
    // delegates, because the helper functions below take the holders and write them outside this
    // composable.
    val fundState = remember { mutableStateOf(previewDetails?.funds?.firstOrNull()?.id) }
    // Only preview details preselect their first fund here; loaded details pick theirs in the
    // effect below.
    var fundId by fundState
    val transferState = remember { mutableStateOf<TransferInfo?>(null) }
    val transfer by transferState
    val sendingState = remember { mutableStateOf(false) }
    val sending by sendingState
    val payErrorState = remember { mutableStateOf<String?>(null) }
    val payError by payErrorState
    val payingState = remember { mutableStateOf(false) }
    val paying by payingState

    // Once details load, their church replaces the parameter for the name, colour, city and
    // receipt fields.
    val current = details?.church ?: church
    val brand = parseHex(current.brandColor)
    // Defaults to CAD and is always upper case, which AmountField relies on when it compares the
    // code with "CAD".
    val currency = (details?.currency ?: "cad").uppercase(Locale.ROOT)
    val cents = parseCents(text)
    // A null from parseCents counts as 0 and fails. "1.5" gives 150, below the minimum, while
    // "25000" gives 2,500,000, exactly the cap, and passes.
    val amountOk = (cents ?: 0) in MIN_CENTS..MAX_CENTS
    // Only details that are explicitly closed count; with no details loaded, the form stays open.
    val closed = details?.open == false
    // A give link of the form .../g/<slug> names the church to load
    val segments = Uri.parse(giveUrl).pathSegments
    // Path segments [g, abc] give the slug abc. Any other shape gives null, and the church's own
    // slug is then used both for loading and for the e-Transfer request.
    val slug = if (segments.size >= 2 && segments[segments.size - 2] == "g") segments.last() else null

    // Keyed on the slug, so it runs again only if the give link names a different church.
    LaunchedEffect(slug) {
        if (previewDetails != null) return@LaunchedEffect
        // A failed load is swallowed and leaves details as they were, so the form keeps working
        // with the passed church and no funds.
        runCatching { Api.giveDetails(slug ?: church.slug) }.onSuccess { loaded ->
            details = loaded
            // A fund already chosen is kept; otherwise the first loaded fund is used, or null when
            // the list is empty.
            fundId = fundId ?: loaded.funds.firstOrNull()?.id
        }
    }

    val owner = LocalLifecycleOwner.current
    // Coming back from the payment page ends the giving flow
    DisposableEffect(owner, paying) { closeAfterPayment(owner, onClose, payingState) }

    // Copied into a local so the null check can smart-cast, which the delegated property cannot
    // do.
    val info = transfer
    if (info != null) {
        // Returning here keeps the form out of composition while the transfer details are shown.
        // Leaving those details closes the whole give screen instead of going back to the form.
        TransferScreen(info, current.name, currency) { dismissTransfer(onClose, transferState) }
        return
    }

    Column(Modifier.fillMaxSize().background(colors.paper)) {
        Spacer(Modifier.fillMaxWidth().height(6.dp).background(brand))
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp)
        ) {
            // Cancel closes the screen at once without touching any pending state.
            Text("Cancel", style = sans(17, FontWeight.Bold), color = colors.brand,
                modifier = Modifier.clickableNoRipple(onClose).padding(vertical = 8.dp))
            Row {
                Seal(current.name, brand, 56.dp)
                Column(Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(current.name, style = serif(22, FontWeight.SemiBold), color = colors.ink)
                    // City, province and the charity badge appear only after details have loaded.
                    if (details != null) {
                        Text("${current.city}, ${current.province}", style = sans(15), color = colors.muted)
                        Spacer(Modifier.height(4.dp))
                        VerifiedBadge(current.registeredCharity)
                    }
                }
            }

            // Each edit replaces text, and the next recomposition recomputes cents and amountOk
            // from it.
            AmountField(text, currency, cents, amountOk) { text = it }

            // Hidden both before details load and when the church has no funds; fundId then stays
            // null and no fund is sent.
            details?.funds?.takeIf { it.isNotEmpty() }?.let { funds ->
                FundRow(funds, fundId) { id -> fundId = id }
            }

            // An invalid amount shows as zero on the stub instead of a partial value.
            ReceiptStub(current, cents.takeIf { amountOk } ?: 0, currency)

            if (closed) {
                Text("${current.name} is still setting up online giving. Please check back soon.",
                    style = sans(16), color = colors.err, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth())
            } else {
                // cents cannot be null when amountOk is true, because null counts as 0 and fails
                // the range.
                val label = if (amountOk) "Give " + money(cents!!, currency) else "Give"
                PrimaryButton(label, enabled = amountOk) {
                    // The fund holder is read at tap time, so the fund selected most recently is
                    // the one sent.
                    payByCard(context, giveUrl, cents, payingState, fundState)
                }
                // Shown only when loaded details allow e-Transfer; null details hide it.
                if (details?.etransfer == true) {
                    SecondaryButton(
                        if (sending) "Getting the details" else "Give by e-Transfer instead",
                        onClick = {
                            submitTransfer(amountOk, scope, sendingState, payErrorState, slug ?: church.slug, cents, fundState, transferState)
                        }
                    )
                }
            }

            // Holds the exception message from the last failed e-Transfer request; a failure whose
            // message is null shows nothing.
            payError?.let { error ->
                Text(error, style = sans(15), color = colors.err, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth())
            }

            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text("You'll finish on a secure page with Google Pay or card. Tap back to come here.",
                    style = sans(14), color = colors.muted, textAlign = TextAlign.Center)
                Text("Secured by Stripe \u00b7 Elrilia \u00b7 We never see your card number",
                    style = sans(14), color = colors.muted, textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * Lists the funds as selectable rows, and a row is marked when its id equals selected, so a null
 * selection marks none. A tap reports the fund id, and GiveScreen stores it.
 */
@Composable
private fun FundRow(funds: List<Fund>, selected: String?, onSelect: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Give to the", style = sans(11, FontWeight.Bold), color = colors.ink, letterSpacing = 0.12.em)
        funds.forEach { fund ->
            val on = fund.id == selected
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                    .background(if (on) colors.brandSoft else colors.surface)
                    .border(1.2.dp, if (on) colors.brand else colors.line, RoundedCornerShape(18.dp))
                    .clickableNoRipple { onSelect(fund.id) }
                    .padding(horizontal = 18.dp, vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(fund.name, style = sans(18, FontWeight.Bold), color = colors.ink, modifier = Modifier.weight(1f))
                // The filled circle marks the selected row, while unselected rows show an empty
                // ring.
                Box(Modifier.size(22.dp).clip(CircleShape).background(if (on) colors.brand else Color.Transparent).border(2.dp, if (on) colors.brand else colors.line, CircleShape))
            }
        }
    }
}

/**
 * Shows where and how to send an Interac e-Transfer from the TransferInfo returned by the request,
 * with copy actions for the fields. Both back controls call onDone, which in GiveScreen clears the
 * transfer and closes the give screen.
 */
@Composable
private fun TransferScreen(info: TransferInfo, churchName: String, currency: String, onDone: () -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().background(colors.paper)
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp)
    ) {
        Text("<- Back", style = sans(17, FontWeight.Bold), color = colors.brand,
            modifier = Modifier.clickableNoRipple(onDone).padding(vertical = 8.dp))
        Text("Send by Interac e-Transfer", style = serif(30, FontWeight.SemiBold), color = colors.ink)
        Text("Thank you! Send your gift for $churchName with a few taps at your bank. It lands with them the same day.",
            style = sans(15), color = colors.ink)

        // A total of zero or less hides the amount row and leaves the amount out of the copied
        // text.
        val amount = if (info.totalCents > 0) money(info.totalCents, currency) else null
        // The recipient uses the monospace style only when the amount row is shown.
        EtRow("Send to", info.email, amount != null)
        if (amount != null) EtRow("Amount", amount, false)
        EtRow("Message", info.reference, true)

        Text("A security question is a normal step in scam prevention - it always appears the first time you send to them, and not again until their details change.",
            style = sans(15), color = colors.ink,
            modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(colors.surface)
                .border(1.dp, colors.line, RoundedCornerShape(20.dp)).padding(20.dp))

        // Opens a fixed page in a custom tab through openPayment, not an app.
        PrimaryButton("Open my banking app") { openPayment(context, "https://canadadigits.com/usage/commercial/instructions.html") }
        Text("Opens your bank - in your bank's app, tap the + to send an Interac e-Transfer - tap e-TRANSFER - send to $churchName.",
            style = sans(14), color = colors.muted, textAlign = TextAlign.Center)

        // With an amount, this reads as the formatted amount, then "to" and the recipient address;
        // the message reference is appended in the copied text.
        val parts = if (amount != null) "$amount to ${info.email}" else info.email
        val clipboard = LocalClipboardManager.current
        SecondaryButton("Copy the e-Transfer details", Modifier,
            { copyValue(clipboard, "$parts - message: ${info.reference}") })

        // Does the same as the Back link at the top.
        TextButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("Back to church", style = sans(17, FontWeight.Bold), color = colors.brand) }
    }
}

/**
 * Shows one labelled value with its own copy action. The copy takes the full value even when the
 * text is cut to two lines with an ellipsis, and mono selects the bold monospace style.
 */
@Composable private fun EtRow(label: String, value: String, mono: Boolean) {
    val clipboard = LocalClipboardManager.current
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(colors.surface)
        .border(1.dp, colors.line, RoundedCornerShape(16.dp))
        .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Column(Modifier.weight(1f)) {
            Text(label.uppercase(), style = sans(10, FontWeight.Bold), color = colors.muted, letterSpacing = 0.1.em)
            Text(value, style = if (mono) mono(20).copy(fontWeight = FontWeight.Bold) else sans(17, FontWeight.SemiBold),
                color = colors.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Text("Copy", style = sans(14, FontWeight.Bold), color = colors.brand,
            modifier = Modifier.clickableNoRipple { copyValue(clipboard, value) }
                .padding(horizontal = 14.dp, vertical = 8.dp))
    }
}

// Receipt stub under the gift: a dashed tear line, the receipt kind, the amount
// and, for registered charities, the charity number.
@Composable
private fun ReceiptStub(church: Church, cents: Int, currency: String) {
    // Decides both the receipt title and whether the charity number row may appear.
    val official = church.registeredCharity
    val bottom = RoundedCornerShape(bottomStart = 6.dp, bottomEnd = 6.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.surface, bottom)
            .border(BorderStroke(1.dp, colors.line), bottom),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The draw lambda is not a composable function, so the colour is taken here during
        // composition and captured.
        val muted = colors.muted
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(colors.surface),
        ) {
            // The line sits at the vertical middle of the 2 dp strip, with dashes 6 dp long and
            // gaps of 4 dp.
            val y = size.height / 2f
            drawLine(
                color = muted,
                start = Offset(0f, y),
                end = Offset(size.width, y),
                strokeWidth = 1.5.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
            )
        }
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.fillMaxWidth()) {
                Text(
                    if (official) "OFFICIAL RECEIPT" else "DONATION RECEIPT",
                    color = colors.ink,
                    style = mono(14),
                )
                Spacer(Modifier.weight(1f))
                Text(
                    if (official) "for your taxes" else "not for tax",
                    color = colors.ink,
                    style = mono(14),
                )
            }
            Row(Modifier.fillMaxWidth()) {
                Text("Your name", color = colors.ink, style = mono(14))
                Spacer(Modifier.weight(1f))
                // cents is 0 when the amount is invalid, so a zero amount is shown then.
                Text(
                    money(cents, currency),
                    color = colors.ink,
                    style = mono(14).copy(fontWeight = FontWeight.Bold),
                )
            }
            // A registered charity without a number still gets the official title, but no number
            // row.
            if (official && church.charityNumber != null) {
                Row(Modifier.fillMaxWidth()) {
                    Text("Charity no.", color = colors.ink, style = mono(14))
                    Spacer(Modifier.weight(1f))
                    Text(church.charityNumber, color = colors.ink, style = mono(14))
                }
            }
            Text("Emailed to you right after you give", color = colors.ink, style = mono(14))
        }
    }
}

// ── Preset amounts + field ────────────────────────────────────────────────────
@Composable
private fun AmountField(text: String, currency: String, cents: Int?, ok: Boolean, onChange: (String) -> Unit) {
    // Remembered per currency code. The exact "CAD" check works because GiveScreen passes the code
    // in upper case, and an unknown code makes Currency.getInstance throw here.
    val symbol = remember(currency) {
        Currency.getInstance(currency).getSymbol(if (currency == "CAD") Locale("en", "CA") else Locale.getDefault())
    }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Your gift", color = colors.muted, style = sans(16))
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(bottom = 6.dp)) {
            Text(
                symbol,
                color = colors.ink,
                style = serif(30),
                modifier = Modifier.padding(top = 14.dp, end = 4.dp),
            )
            BasicTextField(
                value = text,
                onValueChange = onChange,
                singleLine = true,
                textStyle = serif(72).copy(color = colors.ink),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                cursorBrush = SolidColor(colors.ink),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder is drawn under the inner field only while the text is
                        // empty.
                        if (text.isEmpty()) Text("0", color = colors.ink, style = serif(72))
                        inner()
                    }
                },
                modifier = Modifier.width(172.dp),
            )
        }
        Spacer(Modifier.width(172.dp).height(1.dp).background(colors.ink))
        // Preset chips
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            presets.forEach { p ->
                val on = cents == p
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .width(76.dp).height(48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (on) colors.brandSoft else colors.sunk.copy(alpha = 0.6f))
                        .border(if (on) 1.5.dp else 1.dp, if (on) colors.brand else colors.line, RoundedCornerShape(12.dp))
                        .clickable { onChange((p / 100).toString()) },
                ) {
                    Text(money(p, currency), color = colors.ink, style = mono(17).copy(fontWeight = FontWeight.Bold))
                }
            }
        }
        // An empty field shows no message, even though the amount is invalid and the Give button
        // is disabled.
        if (text.isNotEmpty() && !ok) {
            Text(
                "Enter an amount between " + money(MIN_CENTS, currency) + " and " + money(MAX_CENTS, currency),
                color = colors.err,
                style = sans(15),
            )
        }
    }
}

private fun copyValue(clipboard: ClipboardManager, value: String) {
    clipboard.setText(AnnotatedString(value))
}

// When the app resumes after the card payment page was opened, clears the paying flag
// and closes the give screen. The observer is removed again when the effect is disposed.
private fun DisposableEffectScope.closeAfterPayment(
    owner: LifecycleOwner,
    onClose: () -> Unit,
    paying: MutableState<Boolean>,
): DisposableEffectResult {
    // The observer reads the shared flag when the event arrives, so it acts on the current value
    // and not on the value at registration.
    val observer = LifecycleEventObserver { _, e ->
        if (e == Lifecycle.Event.ON_RESUME && paying.value) {
            // Cleared before onClose so that a later resume does not close the screen again.
            paying.value = false
            onClose()
        }
    }
    owner.lifecycle.addObserver(observer)
    // Returning the disposal removes this observer when a key changes or the screen leaves
    // composition, so observers do not pile up on the owner.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

// Dismisses the e-Transfer details and leaves the give screen.
private fun dismissTransfer(onClose: () -> Unit, transfer: MutableState<TransferInfo?>) {
    // Cleared first so that, if the caller keeps the screen, the form shows again instead of the
    // transfer details.
    transfer.value = null
    onClose()
}

// Marks a card payment as in progress and opens the payment page for the chosen amount and fund.
private fun payByCard(
    context: Context,
    giveUrl: String,
    cents: Int?,
    paying: MutableState<Boolean>,
    fundId: MutableState<String?>,
) {
    // Set before the page opens, so the resume after returning finds it true and closes the
    // screen.
    paying.value = true
    // A null amount or fund leaves that parameter out of the URL; the button that calls this is
    // enabled only for a valid amount.
    openPayment(context, paymentUrl(giveUrl, cents, fundId.value))
}

// Starts an e-Transfer request unless the amount is invalid or one is already being sent.
private fun submitTransfer(
    amountOk: Boolean,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    payError: MutableState<String?>,
    slug: String,
    cents: Int?,
    fundId: MutableState<String?>,
    transfer: MutableState<TransferInfo?>,
) {
    // The sending flag blocks a second request while one is running, for example from a double
    // tap.
    if (amountOk && !sending.value) {
        // An earlier error is cleared so it does not stay beside a new attempt.
        payError.value = null
        sending.value = true
        scope.launch {
            try {
                // On success, the stored TransferInfo makes GiveScreen switch to the transfer
                // details on its next recomposition.
                transfer.value = Api.startEtransfer(slug, fundId.value, cents ?: 0)
            } catch (e: Exception) {
                payError.value = e.message
            } finally {
                // Reset in finally so the button label and the guard recover after both success
                // and failure.
                sending.value = false
            }
        }
    }
}
