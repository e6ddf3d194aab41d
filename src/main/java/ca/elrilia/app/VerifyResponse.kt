/*
 * Describes a verification result for kotlinx serialization; every field has a default, so missing
 * keys decode as false or null.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class VerifyResponse(
    val genuine: Boolean = false,
    val church: Church? = null,
    val word: String? = null,
    val label: String? = null,
    val giveUrl: String? = null,
    val reason: String? = null,
)
