package ca.elrilia.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun cancelTicketAndRefresh(
    client: EventsClient,
    t: Ticket,
    refresh: MutableIntState,
    error: MutableState<String?>,
) {
    try {
        client.cancelTicket(t.id)
        // Bumping the counter triggers a reload; it is reached only after the cancel call returns.
        refresh.intValue += 1
    } catch (ex: CancellationException) {
        throw ex
    } catch (ex: Exception) {
        // On any failure the list is not refreshed; only a hint is shown.
        error.value = "This ticket can't be cancelled here. If you " +
            "paid, ask the host for a refund."
    }
}
