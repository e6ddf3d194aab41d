package ca.elrilia.app

/** Delete the account. */
suspend fun deleteAccount(state: AccountState) {
    // No exception is caught here; any failure from deleteAccount reaches the caller.
    state.deleteAccount()
}
