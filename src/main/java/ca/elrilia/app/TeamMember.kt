/*
 * Serializable person record with id, name, email and role; title defaults to null when missing.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class TeamMember(
    val id: String,
    val name: String,
    val title: String? = null,
    val email: String,
    val role: String,
)
