package ca.elrilia.app

suspend fun castPollVote(
    host: OrganizerHost,
    groupId: String,
    poll: GroupPoll,
    option: PollOption,
) {
    // Only the poll and option ids reach vote; other fields are ignored.
    vote(host, groupId, poll.id, option.id)
}
