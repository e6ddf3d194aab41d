package ca.elrilia.app

/** Run verification again. */
suspend fun runVerifyRetry(state: AccountState) {
    // Same call as runVerify; nothing in state is reset before retrying.
    state.verify()
}
