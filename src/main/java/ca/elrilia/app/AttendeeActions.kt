/*
 * Adds door and attendee action buttons to a column. Most of them switch the shared page state,
 * while reminders run on the given coroutine scope and report through the error and notice states.
 */
package ca.elrilia.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.AttendeeActions(
    host: EventsHost, scope: CoroutineScope, eventId: String,
    ctx: Context, camera: ManagedActivityResultLauncher<String, Boolean>,
    error: MutableState<String?>, notice: MutableState<String?>,
    page: MutableState<String>,
) {
        // Only organizer hosts get the reminder and contacts buttons, while door helpers, scanning
        // and walk-ins are offered to any host.
        if (host is OrganizerHost) Tap("Remind people who haven't answered") {
            // Clears earlier messages so only this tap's outcome shows.
            error.value = null; notice.value = null
            scope.launch {
                try {
                    val sent = host.remindUnanswered(eventId)
                    // A count of zero means nobody was left to remind; for example, sent = 3 shows
                    // "Reminder sent to 3 people."
                    notice.value = if (sent == 0) "Everyone has answered." else "Reminder sent to $sent people."
                } catch (ex: Exception) { error.value = ex.message }
            }
        }
        if (host is OrganizerHost) Tap("WhatsApp contacts") { page.value = "whatsapp" }
        Tap("Door helpers") { page.value = "helpers" }
    Tap("Check people in at the door") {
        // Without camera permission, ask for it first instead of opening the scanner
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) page.value = "scan"
        else camera.launch(Manifest.permission.CAMERA)
    }
    Tap("Let someone in without a ticket") { page.value = "walkin" }
}
