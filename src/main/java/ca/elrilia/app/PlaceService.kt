/*
 * Serializable entry for one service, with a required time and label and an optional language and
 * note.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class PlaceService(
    val time: String,
    val label: String,
    val language: String? = null,
    val note: String? = null,
)
