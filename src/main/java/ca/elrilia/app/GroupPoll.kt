/*
 * Serializable poll record; only id and question are required, while the closed flag, total,
 * chosen option id, options and share text have defaults.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class GroupPoll(
    val id: String,
    val question: String,
    val closed: Boolean = false,
    val total: Int = 0,
    val myOptionId: String? = null,
    val options: List<PollOption> = emptyList(),
    val shareText: String = "",
)
