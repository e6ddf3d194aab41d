package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * Reminder plan for a chat. [template] is the message text and [chatId] the target chat. When [poll]
 * is true, [pollOptions] holds the poll's options.
 */
@Serializable
data class WaPlan(
    val chatId: String = "",
    val template: String = "",
    val leadMinutes: Int = 1440,
    val poll: Boolean = false,
    val pollOptions: List<String> = emptyList(),
    val mode: String = "manual",
    val paused: Boolean = false,
    val wholeSeries: Boolean = false,
)
