/*
 * Renders the confirm button of the WhatsApp disconnect prompt: a click closes the prompt, then a
 * coroutine on the given scope unlinks through the client, empties the group list and selection,
 * and reloads status through refresh, with any exception written to the shared error state.
 */
package ca.elrilia.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Confirms disconnecting WhatsApp: closes the prompt, unlinks, clears the groups and reloads the status. */
@Composable
internal fun DisconnectButton(
    scope: CoroutineScope,
    client: EventsClient,
    confirmOff: MutableState<Boolean>,
    groups: MutableState<List<WaGroup>>,
    picked: MutableState<Set<String>>,
    st: MutableState<WaStatus?>,
    error: MutableState<String?>,
    qr: MutableState<Bitmap?>,
    showQr: MutableState<Boolean>,
) {
    // Keyed only on scope and client, the lambda is rebuilt only when those change, and it reads
    // each holder's current value when clicked.
    val onClick: () -> Unit = remember(scope, client) {
        {
            // The prompt closes at once, before the network call starts.
            confirmOff.value = false
            scope.launch {
                try {
                    // If this throws, the groups, selection and status are left unchanged, and
                    // only error is set.
                    client.waDisconnect()
                    groups.value = emptyList()
                    picked.value = emptySet()
                    refresh(client, st, error, qr, groups, picked, showQr)
                } catch (e: Exception) {
                    error.value = e.message
                }
            }
        }
    }
    TextButton(onClick = onClick) { DisconnectLabel() }
}
