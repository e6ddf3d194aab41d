/*
 * Age-group record for kotlinx.serialization; when weight or priceCents are missing, they decode
 * as 1000 and 0.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class AgeGroupItem(
    val id: String,
    val label: String,
    val weight: Int = 1000,
    val priceCents: Int = 0,
)
