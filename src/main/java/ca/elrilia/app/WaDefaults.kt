/*
 * Serializable defaults; any field missing during decoding falls back to its declared value.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class WaDefaults(
    val template: String = "",
    val pollOptions: List<String> = emptyList(),
    val leadMinutes: Int = 1440,
)
