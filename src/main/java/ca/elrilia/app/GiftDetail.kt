package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * Gift detail: the gift, any existing receipt, and the `canIssue` / `needsAddress`
 * flags for issuing one.
 */
@Serializable
data class GiftDetail(
    val id: String,
    val at: String,
    val donor: String? = null,
    val email: String? = null,
    val fund: String,
    val amountCents: Int,
    val currency: String,
    val method: String? = null,
    val status: String,
    val receipt: Receipt? = null,
    val canIssue: Boolean = false,
    val needsAddress: Boolean = false,
    val refund: String? = null,
) {
    /**
     * Decoding requires only number and kind; a missing voided reads as false, and a missing
     * emailedAt or pdfUrl reads as null.
     */
    @Serializable data class Receipt(
        val number: String,
        val kind: String,
        val voided: Boolean = false,
        val emailedAt: String? = null,
        val pdfUrl: String? = null,
    )
}
