/*
 * Serializable team record where only me is required and the other fields default to false or
 * empty lists.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class TeamData(
    val me: String,
    val isOwner: Boolean = false,
    val members: List<TeamMember> = emptyList(),
    val invites: List<TeamInvite> = emptyList(),
)
