package ca.elrilia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The screen never confirms the transfer; done runs only when the user taps Done.
 */
@Composable
fun TransferScreen(info: TransferInfo, churchName: String, currency: String, done: () -> Unit) {
    // Scrolling is applied before padding, so the 20dp inset scrolls with the content instead of
    // staying fixed around it.
    Column(
        Modifier.fillMaxSize().background(colors.paper)
            .verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text("Send $churchName an e-Transfer", style = serif(28), color = colors.ink)
        Text(
            "Open your banking app and send ${money(info.totalCents, currency)} by Interac e-Transfer " +
                "to this email. Put the reference in the message so the treasurer can match your gift.",
            style = sans(17), color = colors.muted,
        )
        CopyRow("Send to", info.email)
        // Copying the reference exactly matters because the treasurer matches the gift by it.
        CopyRow("Message (reference)", info.reference)
        Text(
            "Your gift counts once the treasurer sees your transfer. No card is charged.",
            style = sans(15), color = colors.muted,
        )
        PrimaryButton("Done", onClick = done)
    }
}

// A labelled value with an icon that copies the value to the clipboard.
@Composable
private fun CopyRow(title: String, value: String) {
    val clipboard = LocalClipboardManager.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = sans(14, FontWeight.Bold), color = colors.muted)
        Row(
            Modifier.fillMaxWidth().background(colors.surface, RoundedCornerShape(12.dp))
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the value take only the width left over, so the copy icon stays on
            // screen even when the value is long.
            Text(value, style = mono(18), color = colors.ink, modifier = Modifier.weight(1f))
            // Each row gets its own "Copy …" description, so screen readers can tell the email and
            // reference icons apart.
            Icon(
                Icons.Filled.ContentCopy, "Copy $title",
                tint = colors.brand,
                modifier = Modifier.clickable { clipboard.setText(AnnotatedString(value)) },
            )
        }
    }
}
