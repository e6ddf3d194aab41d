package ca.elrilia.stub

/** The stand-in server's paths for checking a scanned giving code (api/verify-code) (issue 5). */
object VerifyArea : Area() {
    init {
    }
}
