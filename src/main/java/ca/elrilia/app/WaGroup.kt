package ca.elrilia.app

import kotlinx.serialization.Serializable

/** A chat group entry. `chatId` and `name` are required when decoding; `selected` defaults to false. */
@Serializable
data class WaGroup(
    val chatId: String,
    val name: String,
    val selected: Boolean = false
)
