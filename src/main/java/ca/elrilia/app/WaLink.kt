package ca.elrilia.app

import kotlinx.serialization.Serializable

/** The `{ url }` reply of the group-link call: a group's invite link. */
@Serializable
data class WaLink(val url: String)
