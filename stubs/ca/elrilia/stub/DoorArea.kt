package ca.elrilia.stub

/** The stand-in server's paths for the door: check-in, walk-ins, door helpers (issue 9). */
object DoorArea : Area() {
    init {
    }
}
