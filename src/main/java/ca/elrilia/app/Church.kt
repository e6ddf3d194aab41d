package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * One church, as serialized to and from JSON.
 */
@Serializable
data class Church(
    val slug: String,
    val name: String,
    val kind: String? = null,
    val city: String = "",
    val province: String = "",
    val brandColor: String = "#1F4D3F",
    val registeredCharity: Boolean = false,
    val charityNumber: String? = null,
    val giveUrl: String = "",
    val page: ChurchPage? = null,
    val givingOpen: Boolean? = null,
)
