package ca.elrilia.app

/** Verify the entered code. */
suspend fun verifySignInCode(state: AccountState) {
    // Identical to runVerifyRetry; the two differ only in name.
    state.verify()
}
