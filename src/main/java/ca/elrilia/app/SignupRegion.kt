/*
 * Serializable value type holding a region's code and name as plain strings.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class SignupRegion(
    val code: String,
    val name: String
)
