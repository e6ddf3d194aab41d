package ca.elrilia.app

import kotlinx.serialization.Serializable

/** One option in a poll. */
@Serializable
data class PollOption(
    val id: String,
    val label: String,
    val votes: Int = 0,
)
