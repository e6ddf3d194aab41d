/*
 * Serializable church giving setup; omitted fields decode as cad currency, no funds and null
 * flags.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class GiveDetails(
    val church: Church,
    val currency: String = "cad",
    val funds: List<Fund> = emptyList(),
    val open: Boolean? = null,
    val etransfer: Boolean? = null,
)
