/*
 * Holds a serializable join request in which only the id is required.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * When decoding, an absent name becomes null and an absent email becomes empty.
 */
@Serializable
data class JoinRequest(
    val id: String,
    val name: String? = null,
    val email: String = "",
)
