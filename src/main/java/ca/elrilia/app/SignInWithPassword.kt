package ca.elrilia.app

/** Sign in with the typed password. */
suspend fun signInWithPassword(state: AccountState) {
    // Passes nothing, so passwordSignIn works only from what state already holds.
    state.passwordSignIn()
}
