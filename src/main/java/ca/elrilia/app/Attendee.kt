/*
 * Serializable attendee record in which only id and name are required; every other field falls
 * back to its default when absent.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class Attendee(
    val id: String,
    val name: String,
    val email: String = "",
    val quantity: Int = 1,
    val status: String = "",
    val amountCents: Int = 0,
    val checkedInAt: String? = null,
    val answer: String? = null,
    val walkIn: Boolean? = null,
)
