/*
 * Serializable connection snapshot whose fields all have defaults, so input missing any of them
 * still decodes, starting as unavailable and NOT_CONNECTED.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class WaStatus(
    val available: Boolean = false,
    val status: String = "NOT_CONNECTED",
    val phone: String? = null,
    val groups: List<WaGroup> = emptyList()
)
