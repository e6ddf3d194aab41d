/*
 * Closes a group poll through the host, identified only by the poll's id.
 */
package ca.elrilia.app

suspend fun closeGroupPoll(host: OrganizerHost, groupId: String, poll: GroupPoll) {
    host.closePoll(groupId, poll.id)
}
