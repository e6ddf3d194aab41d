package ca.elrilia.stub

/** The stand-in server's paths for an event's money (issue 10). */
object MoneyArea : Area() {
    init {
    }
}
