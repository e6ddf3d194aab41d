/*
 * Adds sharing buttons for an event: two hand its links to other apps, and two switch the shared
 * page state.
 */
package ca.elrilia.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.ShareSection(ctx: Context, e: EventItem, page: MutableState<String>) {
    Tap("Share on WhatsApp") { openUrl(ctx, e.whatsappUrl) }
    Tap("Share link") {
        // Offers the event URL as plain text through a system chooser; the new-task flag allows
        // starting it from a non-activity context.
        ctx.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, e.url),
                null,
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
    Tap("Preview event page") { page.value = "preview" }
    Tap("WhatsApp group (message and poll)") { page.value = "whatsapp-plan" }
}
