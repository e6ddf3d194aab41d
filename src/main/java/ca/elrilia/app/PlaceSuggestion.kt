package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * A place suggestion.
 *
 * [placeId], [lat] and [lng] are optional; [name] and [address] are always set.
 */
@Serializable
data class PlaceSuggestion(
    val placeId: String? = null,
    val name: String,
    val address: String,
    val lat: Double? = null,
    val lng: Double? = null,
)
