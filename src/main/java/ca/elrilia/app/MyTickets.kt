/*
 * Loads the signed-in person's tickets from EventsClient and lists each as a card with its event,
 * count, check-in mark and actions. A refresh counter keys the LaunchedEffect, so any change to it
 * re-runs the fetch; cancelTicketAndRefresh is handed that counter and the error state. tickets
 * stays null until a fetch succeeds, so only the title shows while loading or after a failed first
 * load. A failed fetch either signs the account out, when the server no longer knows the session,
 * or puts its message in the note at the bottom.
 */
package ca.elrilia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** The signed-in person's tickets: each event, how many, the ticket itself, cancel. */
@Composable
fun MyTicketsScreen(client: EventsClient, account: AccountState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val tickets = remember { mutableStateOf<List<Ticket>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Changing this counter restarts the effect below; its value is never read for anything else.
    val refresh = remember { mutableIntStateOf(0) }
    LaunchedEffect(refresh.intValue) {
        try {
            // When the fetch throws, tickets keeps whatever list it last held.
            tickets.value = client.tickets()
        } catch (e: ChurchApiException) {
            // A session the server no longer knows goes back to sign-in.
            if (e.unauthorized) account.signOut() else error.value = e.message
        }
    }
    Column(
        Modifier.fillMaxSize().background(colors.paper).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Tickets", style = serif(30, FontWeight.SemiBold), color = colors.ink)
        // Comparing with true separates an empty list from null, so the empty message appears only
        // after a load that returned no tickets, never while loading.
        if (tickets.value?.isEmpty() == true) {
            Text("No tickets yet. Events you register for with this email show here.", style = sans(17), color = colors.muted)
        }
        // Nothing is listed while tickets is still null.
        tickets.value?.forEach { t ->
            FormCard(t.event.title) {
                Text(t.event.whenText() + " · " + t.event.venueName, style = sans(15), color = colors.muted)
                Text(if (t.quantity == 1) "1 ticket" else "${t.quantity} tickets", style = sans(16), color = colors.ink)
                t.checkedInAt?.let { Text("Checked in", style = sans(15), color = colors.verified) }
                Tap("Show ticket") { openPayment(ctx, t.ticketUrl) }
                // Cancel is offered only before check-in. It runs on the screen's scope, so it is
                // cancelled if the screen leaves composition.
                if (t.checkedInAt == null) Tap("Cancel", colors.err) { scope.launch { cancelTicketAndRefresh(client, t, refresh, error) } }
            }
        }
        error.value?.let { ErrorNote(it) }
    }
}
