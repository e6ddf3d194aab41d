package ca.elrilia.app

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// One-line placeholders for what MainActivity.kt names while its file is not in the build yet.
// Each area removes its own lines as its files come in; then this file goes.

// hosting (issue 8)
@Composable fun EventMoneyScreen(host: EventsHost, eventId: String, onClose: () -> Unit) = Text("Money")

