/*
 * Serializable invite record in which expiresAt defaults to an empty string when absent.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class TeamInvite(
    val id: String,
    val email: String,
    val role: String,
    val expiresAt: String = "",
)
