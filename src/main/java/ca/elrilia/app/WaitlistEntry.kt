/*
 * Serializable waitlist record whose email, quantity and offeredAt take their defaults when
 * missing from decoded input.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class WaitlistEntry(
    val id: String,
    val name: String,
    val email: String = "",
    val quantity: Int = 1,
    val offeredAt: String? = null
)
