package ca.elrilia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Receipt stub under the gift: a dashed tear line, the receipt kind, the amount
// and, for registered charities, the charity number.
@Composable
private fun ReceiptStub(church: Church, cents: Int, currency: String) {
    val official = church.registeredCharity
    // Only the bottom corners are rounded, so the top sits flush under the gift. Background and
    // border share one shape so their edges match.
    val bottom = RoundedCornerShape(bottomStart = 6.dp, bottomEnd = 6.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.surface, bottom)
            .border(BorderStroke(1.dp, colors.line), bottom),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Read here so the draw lambda, which runs outside composition, only captures a plain
        // colour value.
        val muted = colors.muted
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(colors.surface),
        ) {
            // Drawn at the vertical centre of the 2 dp canvas, so the 1.5 dp stroke fits inside
            // it.
            val y = size.height / 2f
            // The dash pattern is 6 dp drawn and 4 dp gap, repeating every 10 dp.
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
                // The weighted spacer pushes the second text to the right edge.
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
                Text(
                    money(cents, currency),
                    color = colors.ink,
                    style = mono(14).copy(fontWeight = FontWeight.Bold),
                )
            }
            // The charity number row needs both a registered charity and a number. The null check
            // also lets the number be passed as non-null text.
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
