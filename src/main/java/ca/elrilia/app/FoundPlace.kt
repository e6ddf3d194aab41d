package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * A place found by a search. Only [source], [id], [name] and [address] are
 * required when decoding; every other field falls back to its default.
 */
@Serializable
data class FoundPlace(
    val source: String,
    val id: String,
    val name: String,
    val address: String,
    val distanceKm: Double = 0.0,
    val mapsUrl: String = "",
    val website: String? = null,
    val kind: String? = null,
    val denomination: String? = null,
    val services: List<PlaceService>? = null,
    val giveUrl: String? = null,
    val page: ChurchPage? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val timesFrom: TimesSource? = null,
)
