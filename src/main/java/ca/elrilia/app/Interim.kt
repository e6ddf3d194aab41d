package ca.elrilia.app

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// One-line placeholders for what MainActivity.kt names while its file is not in the build yet.
// Each area removes its own lines as its files come in; then this file goes.

// hosting (issue 8)
@Composable fun EventFormScreen(host: EventsHost, existing: EventItem?, timeZone: String?, onClose: () -> Unit, onRemoved: (() -> Unit)? = null) = Text("Event form")
@Composable fun WhatsAppContactsScreen(host: OrganizerHost, eventId: String, onClose: () -> Unit) = Text("WhatsApp contacts")
@Composable fun WhatsAppEventScreen(client: EventsClient, eventId: String, onClose: () -> Unit) = Text("WhatsApp group")
@Composable fun WhatsAppLinkScreen(client: EventsClient, onClose: () -> Unit) = Text("WhatsApp")

