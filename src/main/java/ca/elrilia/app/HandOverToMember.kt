/*
 * Hands the group to a member by passing only its id to handOver.
 */
package ca.elrilia.app

suspend fun handOverToMember(host: OrganizerHost, groupId: String, member: GroupMember) {
    handOver(host, groupId, member.id)
}
