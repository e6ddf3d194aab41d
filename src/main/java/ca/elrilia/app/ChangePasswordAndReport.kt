package ca.elrilia.app

import androidx.compose.runtime.MutableState

/**
 * Change the password and report the outcome. A null result from
 * [AccountState.changePassword] means it was saved, which clears both typed fields.
 */
suspend fun changePasswordAndReport(
    state: AccountState,
    busy: MutableState<Boolean>,
    current: MutableState<String>,
    newPassword: MutableState<String>,
    saved: MutableState<Boolean>,
    result: MutableState<String>,
) {
    busy.value = true
    val failure = state.changePassword(current.value, newPassword.value)
    // saved and result both come from failure, so the flag and the message always agree.
    saved.value = failure == null
    result.value = failure
        ?: "Password saved. Your other devices were signed out."
    // Only a successful save clears the fields, so a failed attempt keeps what was typed.
    if (saved.value) {
        current.value = ""
        newPassword.value = ""
    }
    busy.value = false
}
