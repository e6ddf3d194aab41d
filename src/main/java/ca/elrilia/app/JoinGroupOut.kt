/*
 * Serializable output carrying a group id and name plus an optional status.
 */
package ca.elrilia.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires id and name, while status defaults to null.
 */
@Serializable
@SerialName("ca.elrilia.app.joinGroup.Out")
class JoinGroupOut(
    val id: String,
    val name: String,
    val status: String? = null,
)
