/*
 * Serializable wrapper whose only field is a list of SignupCountry values.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
internal data class SignupOptions(
    val countries: List<SignupCountry>
)
