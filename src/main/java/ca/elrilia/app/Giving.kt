/*
 * Serializable giving record with a required email; missing items or years decode as empty lists.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class Giving(
    val email: String,
    val items: List<GivingItem> = emptyList(),
    val years: List<GivingYear> = emptyList(),
)
