/*
 * Casts a vote by passing only the poll's and option's ids to the host.
 */
package ca.elrilia.app

suspend fun castPollVote(
    host: OrganizerHost,
    groupId: String,
    poll: GroupPoll,
    option: PollOption,
) {
    host.votePoll(groupId, poll.id, option.id)
}
