/*
 * Holds one group's details as a serializable record whose defaults fill fields absent from the
 * input, and derives from its status whether the group is live.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class GroupDetail(
    val id: String,
    val name: String,
    val description: String = "",
    val role: String = "member",
    val status: String? = null,
    val reviewNote: String? = null,
    val code: String = "",
    val joinUrl: String = "",
    val members: List<GroupMember> = emptyList(),
    val events: List<EventItem> = emptyList(),
    val requests: List<JoinRequest>? = null,
    val invited: List<String>? = null,
    val hideTags: Boolean? = null,
) {
    /**
     * A null status counts as approved, so only a different explicit status such as "pending"
     * makes this false.
     */
    val isLive: Boolean get() = (status ?: "approved") == "approved"
}
