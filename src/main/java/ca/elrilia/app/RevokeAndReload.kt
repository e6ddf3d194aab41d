package ca.elrilia.app

import androidx.compose.runtime.MutableState

/** Revoke a code, then reload the list. Surfaces any failure via [error]. */
internal suspend fun revokeAndReload(
    session: AdminSession,
    code: Code,
    codes: MutableState<List<Code>>,
    error: MutableState<String?>,
) {
    // A failed revoke skips the reload; its message, possibly null, lands in error.
    try {
        session.call { it.revoke(code) }
        loadCodes(session, codes, error)
    } catch (e: Exception) {
        error.value = e.message
    }
}
