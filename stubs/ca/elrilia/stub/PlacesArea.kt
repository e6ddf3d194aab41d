package ca.elrilia.stub

/** The stand-in server's paths for the giving app's places (api/churches...) and the organization finder (issue 3). */
object PlacesArea : Area() {
    init {
    }
}
