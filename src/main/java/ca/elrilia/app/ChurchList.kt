/*
 * Holds a decoded list of churches, which is empty when the JSON omits it.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class ChurchList(
    val churches: List<Church> = emptyList(),
)
