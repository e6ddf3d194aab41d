package ca.elrilia.app

/** Send a sign-in code. */
suspend fun sendSignInCode(state: AccountState) {
    // Exceptions from sendCode are not caught here and reach the caller.
    state.sendCode()
}
