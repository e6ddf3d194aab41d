package ca.elrilia.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Wrapper for the collection of group polls.
@Serializable
@SerialName("ca.elrilia.app.polls.Out")
class PollsOut(
  val polls: List<GroupPoll> = emptyList()
)
