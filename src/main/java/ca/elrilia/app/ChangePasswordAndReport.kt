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

/**
 * Sets the password through [AccountState.changePassword]: null once saved, else the message to
 * show. [signInPassword] is the sign-in form's field, which the change itself doesn't need.
 */
suspend fun setPassword(state: AccountState, signInPassword: String, current: String, newPassword: String): String? =
    state.changePassword(current, newPassword)

/** Runs [save], trying again up to [retries] more times while it fails; (saved, message). */
suspend fun settingPassword(retries: Int, save: suspend () -> String?): Pair<Boolean, String?> {
    var failure = save()
    repeat(retries) { if (failure != null) failure = save() }
    return (failure == null) to failure
}
