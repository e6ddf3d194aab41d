package ca.elrilia.app

import kotlinx.serialization.Serializable

/** Discovery events. */
@Serializable
data class Discovery(
    val events: List<EventItem> = emptyList(),
    val place: Place? = null,
    val nearest: List<EventItem>? = null,
    val cityNotFound: Boolean? = null,
) { @Serializable data class Place(val name: String) }
