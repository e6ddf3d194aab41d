/*
 * Serializable walk-in record with a name; quantity defaults to one and overCapacity to false.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class WalkInResult(
    val name: String,
    val quantity: Int = 1,
    val overCapacity: Boolean = false,
)
