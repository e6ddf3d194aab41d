/*
 * Serializable record with a required id and name, both with no defaults.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class Fund(
    val id: String,
    val name: String,
)
