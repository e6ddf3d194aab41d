package ca.elrilia.stub

/** The stand-in server's paths for the admin app's forgot and reset password, registration and legal pages (issue 11). */
object AccessArea : Area() {
    init {
    }
}
