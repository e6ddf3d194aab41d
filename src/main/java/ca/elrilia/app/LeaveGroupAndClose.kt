/*
 * Leaves the group, then calls onClose; if leaveGroup throws, onClose is skipped.
 */
package ca.elrilia.app

suspend fun leaveGroupAndClose(host: OrganizerHost, groupId: String, onClose: () -> Unit) {
    leaveGroup(host, groupId)
    onClose()
}
