package ca.elrilia.app

import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.Locale
import kotlinx.coroutines.launch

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
    val scope = rememberCoroutineScope()
    var details by remember { mutableStateOf(previewDetails) }
    var text by remember { mutableStateOf(previewText) }
    var fundId by remember { mutableStateOf(previewDetails?.funds?.firstOrNull()?.id) }
    var transfer by remember { mutableStateOf<TransferInfo?>(null) }
    var sending by remember { mutableStateOf(false) }
    var payError by remember { mutableStateOf<String?>(null) }
    var paying by remember { mutableStateOf(false) }

    val current = details?.church ?: church
    val brand = parseHex(current.brandColor)
    // Falls back to CAD until details load.
    val currency = (details?.currency ?: "cad").uppercase(Locale.ROOT)
    val cents = parseCents(text)
    // The amount must be 200 to 2,500,000 cents, which is $2.00 to $25,000.00. Unparsable or empty
    // text counts as 0 and fails.
    val amountOk = (cents ?: 0) in 200..2_500_000
    // Only a loaded church with open set to false counts as closed. Before loading, the form is
    // shown.
    val closed = details?.open == false
    // A give link of the form .../g/<slug> names the church to load
    val segments = Uri.parse(giveUrl).pathSegments
    // For a path like /g/grace the segments are ["g", "grace"], giving slug "grace". Any other
    // shape gives null, and the church's own slug is used instead.
    val slug = if (segments.size >= 2 && segments[segments.size - 2] == "g") segments.last() else null

    // Re-runs only when the slug changes. Preview details skip the network. A failed load leaves
    // details null, so the form shows the church header without funds, the e-Transfer option or
    // the closed notice.
    LaunchedEffect(slug) {
        if (previewDetails != null) return@LaunchedEffect
        runCatching { Api.giveDetails(slug ?: church.slug) }.onSuccess { loaded ->
            details = loaded
            // Keeps a fund the giver already picked. Otherwise it takes the first fund, or null
            // when there are none, and then no fund parameter is sent.
            fundId = fundId ?: loaded.funds.firstOrNull()?.id
        }
    }

    val owner = LocalLifecycleOwner.current
    // Coming back from the payment page ends the giving flow
    DisposableEffect(owner, paying) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && paying) {
                // Cleared before onClose so a later resume cannot close the screen a second time.
                paying = false
                onClose()
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    val info = transfer
    // Once transfer details arrive they replace the whole form. The return skips drawing it.
    if (info != null) {
        TransferScreen(info, current.name, currency) {
            transfer = null
            onClose()
        }
        return
    }

    Column(Modifier.fillMaxSize().background(colors.paper)) {
        Spacer(Modifier.fillMaxWidth().height(6.dp).background(brand))
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp)
        ) {
            Text("Cancel", style = sans(17, FontWeight.Bold), color = colors.brand,
                modifier = Modifier.clickableNoRipple(onClose).padding(vertical = 8.dp))
            Row {
                Seal(current.name, brand, 56.dp)
                Column(Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(current.name, style = serif(22, FontWeight.SemiBold), color = colors.ink)
                    if (details != null) {
                        Text("${current.city}, ${current.province}", style = sans(15), color = colors.muted)
                        Spacer(Modifier.height(4.dp))
                        VerifiedBadge(current.registeredCharity)
                    }
                }
            }

            AmountField(text, currency, cents, amountOk) { text = it }

            // The fund picker appears only when loaded details list at least one fund.
            details?.funds?.takeIf { it.isNotEmpty() }?.let { funds ->
                FundRow(funds, fundId) { id -> fundId = id }
            }

            // Shows 0 while the amount is out of range, so an invalid figure never appears on the
            // receipt.
            ReceiptStub(current, cents.takeIf { amountOk } ?: 0, currency)

            if (closed) {
                Text("${current.name} is still setting up online giving. Please check back soon.",
                    style = sans(16), color = colors.err, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth())
            } else {
                // amountOk is only true when cents is non-null.
                val label = if (amountOk) "Give " + money(cents!!, currency) else "Give"
                PrimaryButton(label, null, amountOk, {
                    // The amount is sent in cents, so $25.50 becomes amount=2550. The fund is
                    // added only when one is selected.
                    val uri = Uri.parse(giveUrl).buildUpon()
                        .appendQueryParameter("amount", cents.toString())
                        .apply { fundId?.let { appendQueryParameter("fund", it) } }
                        .build()
                    // Set before the external page opens, so returning to the app counts as the
                    // end of the flow.
                    paying = true
                    openExternal(context, uri.toString())
                })
                // Hidden until details load, because null is not true.
                if (details?.etransfer == true) {
                    SecondaryButton(
                        if (sending) "Getting the details" else "Give by e-Transfer instead",
                        Modifier.then(if (amountOk && !sending) Modifier else Modifier),
                        {
                            // Ignores taps while a request is in flight or the amount is out of
                            // range, so one tap sends at most one request.
                            if (amountOk && !sending) {
                                scope.launch {
                                    sending = true
                                    payError = null
                                    runCatching { Api.etransfer(slug ?: church.slug, cents ?: 0, fundId) }
                                        .onSuccess { transfer = it }
                                        .onFailure { payError = "Couldn't get the e-Transfer details. Please try again." }
                                    // Runs after either outcome, because runCatching keeps a
                                    // failure from skipping it.
                                    sending = false
                                }
                            }
                        }
                    )
                }
            }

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

@Composable
private fun FundRow(funds: List<Fund>, selected: String?, onSelect: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Give to the", style = sans(11, FontWeight.Bold), color = colors.ink2, letterSpacing = 0.12.em)
        funds.forEach { fund ->
            val on = fund.id == selected
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                    .background(if (on) colors.brandTint else colors.card)
                    .border(1.2.dp, if (on) colors.brandBorder else colors.border, RoundedCornerShape(18.dp))
                    .clickableNoRipple { onSelect(fund.id) }
                    .padding(horizontal = 18.dp, vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(fund.name, style = sans(18, FontWeight.Bold), color = colors.ink, modifier = Modifier.weight(1f))
                Box(Modifier.size(22.dp).clip(CircleShape).background(if (on) colors.brand else Color.Transparent).border(2.dp, if (on) colors.brand else colors.border2, CircleShape))
            }
        }
    }
}

@Composable
private fun ReceiptStub(church: Church, cents: Int, currency: String) {
    Column(Modifier.fillMaxWidth().gentleShadow()
        .background(colors.receipt)
        .border(1.dp, colors.receiptBorder, RoundedCornerShape(22.dp))
        .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            "Your receipt", style = sans(11, FontWeight.Bold),
            color = colors.muted2, letterSpacing = 0.16.em
        )

        // A church with representedBy gets a note that gifts to that body are not eligible for a
        // tax receipt.
        val charityName = if (church.representedBy != null) {
            "${church.name}\n* Donations to ${church.representedBy} not eligible for a tax receipt."
        } else church.name

        ReceiptField("Charity", charityName)
        ReceiptField("Amount", money(cents, currency))

        Text(
            "Arrives by email in your steward's name.",
            style = serif(14, italic = true),
            color = colors.muted
        )
    }
}

@Composable
private fun ReceiptField(label: String, value: String) {
    Column {
        Text(label.uppercase(), style = sans(10, FontWeight.Bold), color = colors.muted2, letterSpacing = 0.16.em)
        Text(value, style = sans(13, FontWeight.SemiBold), color = colors.ink2)
        Dashes()
    }
}

@Composable
private fun Dashes() {
    val border = colors.border
    Canvas(Modifier.fillMaxWidth().height(1.dp)) {
        drawLine(border, Offset(0f, size.height / 2), Offset(size.width, size.height / 2), 1.dp.toPx())
    }
}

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
            style = sans(15), color = colors.ink2)

        // An amount of 0 or less leaves out the amount row and drops the amount from the copied
        // text.
        val amount = if (info.amount > 0) money(info.amount, currency) else null
        EtRow("Send to", info.recipient, "recipient", amount != null)
        if (amount != null) EtRow("Amount", amount, "amount", false)
        EtRow("Message", info.message, "message", true)

        Text("A security question is a normal step in scam prevention - it always appears the first time you send to them, and not again until their details change.",
            style = sans(15), color = colors.ink2,
            modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(colors.card)
                .border(1.dp, colors.border, RoundedCornerShape(20.dp)).padding(20.dp))

        PrimaryButton("Open my banking app",
            "Opens your bank - in your bank's app, tap the + to send an Interac e-Transfer - tap e-TRANSFER - send to $churchName.",
            true, { openExternal(context, "https://canadadigits.com/usage/commercial/instructions.html") })

        val parts = if (amount != null) "$amount to ${info.recipient}" else info.recipient
        SecondaryButton("Copy the e-Transfer details", Modifier,
            { copy(context, "e-Transfer details", "$parts - message: ${info.message}") })

        TextButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("Back to church", style = sans(17, FontWeight.Bold), color = colors.brand) }
    }
}

@Composable private fun EtRow(label: String, value: String, copyLabel: String, mono: Boolean) {
    val ctx = LocalContext.current
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(colors.card)
        .border(1.dp, colors.border, RoundedCornerShape(16.dp))
        .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Column(Modifier.weight(1f)) {
            Text(label.uppercase(), style = sans(10, FontWeight.Bold), color = colors.muted2, letterSpacing = 0.1.em)
            Text(value, style = if (mono) mono(20, FontWeight.Bold) else sans(17, FontWeight.SemiBold),
                color = colors.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Text("Copy", style = sans(14, FontWeight.Bold), color = colors.brand,
            modifier = Modifier.clickableNoRipple { copy(ctx, copyLabel, value) }
                .padding(horizontal = 14.dp, vertical = 8.dp))
    }
}

/**
 * 2550 with "cad" gives "$25.50", and 2500 gives "$25". Only USD gets the "US$" prefix; every
 * other currency shows "$".
 */
private fun money(cents: Int, currency: String): String {
    val symbol = if (currency.uppercase() == "USD") "US$" else "$"
    val whole = cents / 100
    val rem = cents % 100
    val s = if (rem == 0) whole.toString() else String.format("%d.%02d", whole, rem)
    return symbol + s
}

/**
 * Strips "$" and "," and rounds to whole cents. For example, "$1,234.5" becomes 123450. Text that
 * is not a number gives null. Very large values clamp to Int.MAX_VALUE and then fail the range
 * check.
 */
private fun parseCents(text: String): Int? {
    val t = text.trim().replace("$", "").replace(",", "")
    if (t.isEmpty()) return null
    return runCatching { kotlin.math.round(t.toDouble() * 100).toInt() }.getOrNull()
}
