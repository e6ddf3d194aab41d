package ca.elrilia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Currency
import java.util.Locale

// ── Preset amounts + field ────────────────────────────────────────────────────
private val presets = listOf(2000, 4000, 5000)

@Composable
private fun AmountField(text: String, currency: String, cents: Int?, ok: Boolean, onChange: (String) -> Unit) {
    val symbol = remember(currency) {
        // Throws if the code is not a known ISO 4217 currency. CAD is pinned to the en-CA locale
        // so it shows "$" rather than a prefixed form other locales may use. remember keys on
        // currency, so this lookup reruns only when the currency changes.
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
                        // The "0" placeholder is drawn beneath inner() so the cursor still sits
                        // over it, and it disappears as soon as text is typed.
                        if (text.isEmpty()) Text("0", color = colors.ink, style = serif(72))
                        inner()
                    }
                },
                modifier = Modifier.width(172.dp),
            )
        }
        // Keep this underline's width equal to the text field's 172.dp.
        Spacer(Modifier.width(172.dp).height(1.dp).background(colors.ink))
        // Preset chips
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            presets.forEach { p ->
                val on = cents == p
                // A chip is highlighted only when the parsed cents exactly equal its preset.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .width(76.dp).height(48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (on) colors.brandSoft else colors.sunk.copy(alpha = 0.6f))
                        .border(if (on) 1.5.dp else 1.dp, if (on) colors.brand else colors.line, RoundedCornerShape(12.dp))
                        .clickable { onChange(p.toString()) },
                ) {
                    Text(money(p, currency), color = colors.ink, style = mono(17).copy(fontWeight = FontWeight.Bold))
                }
            }
        }
        // An empty field shows no error, even though it is not ok.
        if (text.isNotEmpty() && !ok) {
            Text(
                "Enter an amount between " + money(200, currency) + " and " + money(2_500_000, currency),
                color = colors.err,
                style = sans(15),
            )
        }
    }
}
