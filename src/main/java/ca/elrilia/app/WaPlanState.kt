package ca.elrilia.app

import kotlinx.serialization.Serializable

/** Tracks whether the message and the poll have already been sent. */
@Serializable
data class WaPlanState(
    val messageSent: Boolean = false,
    val pollSent: Boolean = false,
)
