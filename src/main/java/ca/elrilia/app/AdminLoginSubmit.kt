package ca.elrilia.app

import androidx.compose.runtime.MutableState

private suspend fun adminLoginSubmit(
    session: AdminSession,
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Email is trimmed but the password is sent exactly as typed; busy clears either way.
    try {
        session.signIn(email.value.trim(), password.value)
    } catch (e: Exception) {
        error.value = e.message
    } finally { busy.value = false }
}
