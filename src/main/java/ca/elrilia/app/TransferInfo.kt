package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * The e-transfer details for a gift: the recipient e-mail, the reference to quote, and
 * the total in cents.
 */
@Serializable
data class TransferInfo(
    val email: String,
    val reference: String,
    val totalCents: Int = 0,
)
