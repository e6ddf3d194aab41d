/*
 * Serializable result splitting found places into listed and unlisted, with an optional area and a
 * nullable flag.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * The defaults let kotlinx.serialization decode input with missing keys as empty lists or null.
 */
@Serializable
data class PlacesResult(
    val listed: List<FoundPlace> = emptyList(),
    val unlisted: List<FoundPlace> = emptyList(),
    val place: Area? = null,
    val cityNotFound: Boolean? = null,
) {
    @Serializable data class Area(val name: String)
}
