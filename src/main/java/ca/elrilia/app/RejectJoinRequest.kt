/*
 * Declines a join request by passing its id and false to answer.
 */
package ca.elrilia.app

suspend fun rejectJoinRequest(host: OrganizerHost, groupId: String, request: JoinRequest) {
    answer(host, groupId, request.id, false)
}
