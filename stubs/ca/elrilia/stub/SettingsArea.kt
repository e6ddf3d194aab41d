package ca.elrilia.stub

/** The stand-in server's paths for the admin app's settings: password, team, about page, service times (issue 14). */
object SettingsArea : Area() {
    init {
    }
}
