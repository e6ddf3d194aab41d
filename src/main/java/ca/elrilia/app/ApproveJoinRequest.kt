/*
 * Accepts a join request by passing its id and true to answer.
 */
package ca.elrilia.app

suspend fun approveJoinRequest(host: OrganizerHost, groupId: String, request: JoinRequest) {
    answer(host, groupId, request.id, true)
}
