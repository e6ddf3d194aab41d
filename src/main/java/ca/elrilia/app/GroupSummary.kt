package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * Omitted fields decode to their defaults, so a summary without a role is a plain member and
 * cannot host.
 */
@Serializable
data class GroupSummary(
    val id: String,
    val name: String,
    val description: String = "",
    val role: String = "member",
    val members: Int = 0,
    val status: String? = null,
) {
    // A group without a status counts as approved.
    fun isLive(): Boolean = (status ?: "approved") == "approved"
    // Hosting needs a live group and a role other than plain member.
    val canHost: Boolean
        get() = role != "member" && isLive()
}
