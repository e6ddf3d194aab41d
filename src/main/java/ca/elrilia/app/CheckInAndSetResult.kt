package ca.elrilia.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

/** Runs [checkIn] and updates the UI state. A failed call becomes a
 *  "network" result instead of an exception, and busy is cleared unless it was cancelled. */
suspend fun checkInAndSetResult(
    host: EventsHost,
    code: String,
    result: MutableState<CheckInResult?>,
    busy: MutableState<Boolean>,
) {
    // Every thrown error but a cancellation maps to the same "network" result, so callers cannot
    // tell failure causes apart.
    result.value = runCatching { host.checkIn(code) }.getOrElse {
        if (it is CancellationException) throw it
        CheckInResult(false, null, null, null, "network")
    }
    busy.value = false
}
