package ca.elrilia.app

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

// ── giving UI ──────────────────────────────────────────────────────────────
private const val MAX_CENTS = 2_500_000   // $25,000 in-app cap
private const val MIN_CENTS = 200         // $2 minimum
private val presets = listOf(2000, 4000, 5000) // $20 / $40 / $50

fun parseCents(text: String): Int? {
    // A comma becomes the decimal point and every other non-digit is dropped, so "$1,50" parses as
    // 150, while "1,000.00" becomes "1.000.00" and returns null.
    val t = text.replace(',', '.').filter { it in "0123456789." }
    if (!t.matches(Regex("""^\d+(\.\d{0,2})?$"""))) return null   // whole dollars or up to 2 decimals
    // With at most two decimals the product is a whole number; "12.5" gives 1250 and "5." gives
    // 500.
    return BigDecimal(t).multiply(BigDecimal(100)).toInt()
}

fun money(cents: Int, currency: String): String {
    // Formats with the given currency explicitly; CAD uses the en-CA locale,
    // anything else the device locale.
    val code = currency.uppercase(Locale.ROOT)
    val format = NumberFormat.getCurrencyInstance(
        if (currency.equals("cad", ignoreCase = true)) Locale("en", "CA") else Locale.getDefault()
    ).apply {
        this.currency = Currency.getInstance(code)
        minimumFractionDigits = if (cents % 100 == 0) 0 else 2   // "C$25" not "C$25.00" for whole dollars
        maximumFractionDigits = 2
    }
    return format.format(cents / 100.0)
}

// Rebuilds the base URL, keeping its other query parameters and replacing any
// "amount" and "fund" ones with the given values.
// amount is dollars with two decimals ("20.00"); fund is the fund id.
fun paymentUrl(base: String, amountCents: Int?, fundId: String?): String {
    val b = Uri.parse(base).buildUpon().clearQuery()
    // Each kept parameter keeps all its values, and the new amount and fund go last.
    Uri.parse(base).queryParameterNames
        .filter { it != "amount" && it != "fund" }
        .forEach { name -> Uri.parse(base).getQueryParameters(name).forEach { b.appendQueryParameter(name, it) } }
    // 2050 cents gives "20.50"; 700 gives "7.00".
    amountCents?.let { b.appendQueryParameter("amount", "%d.%02d".format(it / 100, it % 100)) }
    fundId?.let { b.appendQueryParameter("fund", it) }
    return b.build().toString()
}

fun openPayment(context: Context, url: String) {
    // Opens the payment page in a custom tab.
    CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(context, Uri.parse(url))
}
