package ca.elrilia.stub

/** The stand-in server's paths for groups, polls and a household's answer (issue 15). */
object GroupsArea : Area() {
    init {
    }
}
