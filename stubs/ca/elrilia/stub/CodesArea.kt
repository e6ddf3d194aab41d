package ca.elrilia.stub

/** The stand-in server's paths for the admin app's QR codes and live screen codes (issue 13). */
object CodesArea : Area() {
    init {
    }
}
