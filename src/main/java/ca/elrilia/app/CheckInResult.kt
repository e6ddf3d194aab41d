package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * Result of a check-in.
 * Lenient defaults so a missing field can't break decoding.
 */
@Serializable
data class CheckInResult(
    val ok: Boolean = false,
    val name: String? = null,
    val quantity: Int? = null,
    val event: String? = null,
    val reason: String? = null,
    val at: String? = null,
)
