/*
 * Serializable record of one group member; fields with defaults may be absent when decoding.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class GroupMember(
  val id: String,
  val name: String? = null,
  val role: String = "member",
  val you: Boolean = false,
  val tags: List<String>? = null,
)
