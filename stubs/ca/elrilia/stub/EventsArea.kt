package ca.elrilia.stub

/** The stand-in server's paths for discovering events, an event's page, registration, tickets and reports (issue 7). */
object EventsArea : Area() {
    init {
    }
}
