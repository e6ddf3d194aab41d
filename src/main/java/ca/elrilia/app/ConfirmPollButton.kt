/*
 * Confirms and sends a request to start a new poll for one event, then reloads the event into the
 * shared info, plan and options states. The caller owns every state passed in: confirmPoll closes
 * the confirmation, busy marks the request in flight, and error and notice hold the outcome.
 */
package ca.elrilia.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmPollButton(
    private val scope: CoroutineScope,
    private val client: EventsClient,
    private val eventId: String,
    private val confirmPoll: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val info: MutableState<WaEventInfo?>,
    private val plan: MutableState<WaPlan>,
    private val options: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
    // The confirm flag is cleared, old messages are wiped and busy is set before launching, so
    // whatever shows afterwards comes from this click.
    TextButton(onClick = {
        confirmPoll.value = false; busy.value = true; error.value = null; notice.value = null
        scope.launch {
            try {
                // This is the same endpoint the plain send uses; only the action field makes it a
                // new poll.
                client.send("api/whatsapp/events/$eventId", "POST", body = obj("action" to "new-poll"))
                notice.value = "Poll sent."
                // The reload runs only if the POST did not throw. On any exception the message
                // goes to error, and finally clears busy either way.
                loadWhatsAppEvent(client, eventId, info, plan, options, error)
            } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
        }
    }) { ActionLabel(Icons.Outlined.Send, "New poll") }
    }
}
