/*
 * Delegates to newCode, passing the host and group id unchanged.
 */
package ca.elrilia.app

suspend fun newCodeForGroup(host: OrganizerHost, groupId: String) {
    newCode(host, groupId)
}
