package ca.elrilia.stub

/** The stand-in server's paths for giving by card and by Interac e-Transfer, and the hosted payment page (issue 4). */
object GiveArea : Area() {
    init {
    }
}
