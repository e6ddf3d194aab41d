/*
 * Shows an event's WhatsApp contacts as a sub-screen. The list loads once for each event id, each
 * row opens the contact's link or removes the contact, and a form card below adds a number. All
 * state lives in remembered holders created here and passed to WhatsAppFormContent, so any writes
 * it makes to list, error or busy show up in this screen's rows.
 */
package ca.elrilia.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch

/** An event's WhatsApp contacts: tap one to message them, remove one, or add a number. */
@Composable
fun WhatsAppContactsScreen(host: OrganizerHost, eventId: String, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val list = remember { mutableStateOf(WhatsAppList()) }
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val share = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Keyed on eventId, so the load runs again only when the id changes. A failure keeps the
    // previous list in place and puts the exception's message in error.
    LaunchedEffect(eventId) {
        try { list.value = host.whatsApp(eventId) } catch (e: Exception) { error.value = e.message }
    }
    SubScreen("WhatsApp contacts", onClose) {
        if (list.value.contacts.isEmpty()) Text("No numbers yet.", color = colors.muted, style = sans(16))
        for (c in list.value.contacts) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).clickableNoRipple { openUrl(ctx, c.link) }) {
                Text(c.name, color = colors.ink, style = sans(17))
                Text(c.phone + if (c.shared) " · shared with the group" else "", color = colors.muted, style = sans(14))
            }
            Text("Remove", color = colors.err, style = sans(15, FontWeight.Bold), modifier = Modifier.clickableNoRipple {
                // Remove replaces the whole list with what removeWhatsApp returns, so the rows
                // follow that reply rather than a local deletion; a failure keeps the list and
                // shows the message.
                scope.launch {
                    try { list.value = host.removeWhatsApp(eventId, c.id) } catch (e: Exception) { error.value = e.message }
                }
            })
        }
        FormCard("Add a number") { WhatsAppFormContent(scope, host, eventId, name, phone, list, share, error, busy)(this) }
    }
}
