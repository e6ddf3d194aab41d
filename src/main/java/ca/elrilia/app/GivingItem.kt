/*
 * Serializable record of one gift, with the amount in whole cents plus its currency; refunded
 * defaults to false and the receipt fields default to null.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class GivingItem(
    val id: String,
    val church: String,
    val fund: String,
    val amountCents: Int,
    val currency: String,
    val at: String,
    val refunded: Boolean = false,
    val receiptNumber: String? = null,
    val receiptUrl: String? = null,
)
