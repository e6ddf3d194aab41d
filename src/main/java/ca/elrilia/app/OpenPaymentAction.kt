package ca.elrilia.app

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fetches a link to the payouts page and opens it; failures are ignored.
internal fun CoroutineScope.openPayouts(session: AdminSession, ctx: Context) {
    // Link lookup runs off the caller; any exception or null link means nothing opens.
    launch {
        runCatching { session.call { it.webLink("/admin/payouts") } }
            .getOrNull()
            ?.let { openPayment(ctx, it) }
    }
}
