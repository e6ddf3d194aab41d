package ca.elrilia.app

/** Run verification again. */
suspend fun runVerifyRetry(state: AccountState) {
    // Same call as verifySignInCode; nothing in state is reset before retrying.
    state.verify()
}
