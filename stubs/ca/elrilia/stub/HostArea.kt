package ca.elrilia.stub

/** The stand-in server's paths for hosting: a host's events, the event form, place search, church token, web link (issue 8). */
object HostArea : Area() {
    init {
    }
}
