package ca.elrilia.app

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Summary response: the church, its giving stats, recent gifts, the pending
 * payout (if any), the signed-in member and any e-transfers.
 */
@Serializable
data class Summary(
    val church: Church,
    val stats: Stats,
    val gifts: List<Gift> = emptyList(),
    val pendingPayout: Payout? = null,
    val me: Me,
    /** E-transfers; null when absent from the response. */
    val etransfers: List<Etransfer>? = null,
) {
    /** True when the signed-in member is the owner or the treasurer. */
    val canConfirm: Boolean get() = me.role == "owner" || me.role == "treasurer"

    /**
     * Missing fields take defaults; etransferReady stays null, distinct from false.
     */
    @Serializable
    data class Church(
        val name: String,
        val slug: String,
        val status: String,
        val currency: String,
        val brandColor: String = "#1F4D3F",
        val stripeReady: Boolean = false,
        val etransferReady: Boolean? = null,
    )

    /**
     * Amounts are cents, so weekCents 1234 is 12.34 in the church's currency. Absent values read
     * as 0.
     */
    @Serializable
    data class Stats(
        val weekCents: Int = 0,
        val weekGifts: Int = 0,
        val yearCents: Int = 0,
        val yearGifts: Int = 0,
        val giversThisMonth: Int = 0,
    )

    /**
     * An unparseable at makes instant the epoch, so that gift sorts before every dated one.
     * hasTime is false for any method other than card.
     */
    @Serializable
    data class Gift(
        val id: String,
        /** ISO timestamp. */
        val at: String,
        val donor: String? = null,
        val fund: String,
        val amountCents: Int,
        /** Charge status. */
        val status: String,
        val receipt: Receipt? = null,
        /** Payment method; treated as "card" when null. */
        val method: String? = null,
        val claimed: Boolean? = null,
    ) {
        /** Parsed [at], or the epoch when it can't be parsed. */
        val instant: Instant get() = runCatching { Instant.parse(at) }
            .getOrDefault(Instant.EPOCH)

        /** True for card gifts, including when the method is null. */
        val hasTime: Boolean get() = (method ?: "card") == "card"

        /**
         * A receipt missing voided counts as not voided.
         */
        @Serializable
        data class Receipt(
            val number: String,
            val kind: String,
            val voided: Boolean = false,
        )
    }

    @Serializable
    data class Etransfer(
        val id: String,
        val sentAt: String,
        val donor: String? = null,
        val fund: String,
        val amountCents: Int,
        val reference: String? = null,
    )

    @Serializable
    data class Payout(
        val id: String,
        val status: String,
        val requestedBy: String,
        val effectiveAt: String? = null,
    )

    /**
     * canConfirm compares role exactly, so "Owner" in another case cannot confirm.
     */
    @Serializable
    data class Me(
        val id: String,
        val name: String,
        /** Role, e.g. "owner" or "treasurer". */
        val role: String,
    )
}
