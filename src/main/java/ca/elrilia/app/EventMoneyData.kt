/*
 * Holds an event's money report as immutable, serializable classes: one record of totals in
 * integer cents plus nested lists of guests, expenses, transfers, claims and settlements. With
 * kotlinx.serialization, any property that has a default may be absent from the input and takes
 * that default, while a property without one must be present or decoding fails.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * Typed model of an event's money report.
 */
@Serializable
data class EventMoneyData(
    val currency: String = "cad",
    val hostName: String = "",
    val split: Boolean = false,
    val memberPricing: Boolean = false,
    val etransferEmail: String? = null,
    val collectedCents: Int = 0,
    val refundedCents: Int = 0,
    val expensesCents: Int = 0,
    val sponsorCents: Int = 0,
    val outstandingCents: Int = 0,
    val refundsDueCents: Int = 0,
    val netCents: Int = 0,
    val people: Int = 0,
    val inByMethod: ByMethod = ByMethod(),
    val guests: List<Guest> = emptyList(),
    val expenses: List<Expense> = emptyList(),
    val transfers: List<Transfer> = emptyList(),
    val etransfers: List<Claim> = emptyList(),
    val settlements: List<Settlement> = emptyList(),
) {
    /**
     * Each method's amount is stored on its own in cents, defaulting to zero; nothing here checks
     * that the four add up to any total.
     */
    @Serializable
    data class ByMethod(
        val card: Int = 0,
        val etransfer: Int = 0,
        val cash: Int = 0,
        val other: Int = 0,
    )

    /**
     * Only id and name are required. quantity defaults to 1, and cardPaidCents stays null rather
     * than zero when absent, so a missing card amount differs from a zero one.
     */
    @Serializable
    data class Guest(
        val id: String,
        val name: String,
        val email: String = "",
        val quantity: Int = 1,
        val response: String = "",
        val payMethod: String? = null,
        val member: Boolean = false,
        val dueCents: Int = 0,
        val paidCents: Int = 0,
        val balanceCents: Int = 0,
        val cardPaidCents: Int? = null,
        val skewCents: Int = 0,
    )

    /**
     * id, title and amountCents are required; splitAll defaults to true with parties empty.
     */
    @Serializable
    data class Expense(
        val id: String,
        val title: String,
        val amountCents: Int,
        val paidBy: String? = null,
        val paidByName: String = "",
        val splitAll: Boolean = true,
        val parties: List<String> = emptyList(),
    )

    /**
     * Unlike the other rows, id has a default here, so only amountCents is required, and from and
     * to may both be null.
     */
    @Serializable
    data class Transfer(
        val id: String = "",
        val from: String? = null,
        val to: String? = null,
        val fromName: String = "",
        val toName: String = "",
        val amountCents: Int,
    )

    /** An e-transfer claimed by a guest. */
    @Serializable
    data class Claim(
        val id: String,
        val fromName: String,
        val amountCents: Int,
    )

    /**
     * Every property is required, so decoding fails if any is missing, method included.
     */
    @Serializable
    data class Settlement(
        val id: String,
        val fromName: String,
        val toName: String,
        val amountCents: Int,
        val method: String,
    )
}
