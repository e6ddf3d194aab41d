/*
 * Holds serializable registration settings: pricing with cent amounts and currency, quantity and
 * seat limits, priced groups, optional Pwyc or Sponsor rules, payment methods, an optional
 * question and status flags.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * Only pricing lacks a default, so decoded input must supply it; any other missing property takes
 * the default shown.
 */
@Serializable
data class RegisterOptions(
    val pricing: String,
    val priceCents: Int = 0,
    val currency: String = "cad",
    val maxQuantity: Int = 10,
    val seatsLeft: Int? = null,
    val groups: List<Group> = emptyList(),
    val rules: Rules = Rules(),
    val payMethods: List<String> = listOf("card"),
    val etransferEmail: String? = null,
    val question: String? = null,
    val questionRequired: Boolean = false,
    val rsvp: Boolean = false,
    val closed: Boolean = false,
    val waitlist: Boolean = false,
) {
    @Serializable
    data class Group(val id: String, val label: String, val weight: Int = 1000, val priceCents: Int = 0)

    @Serializable
    data class Rules(val pwyc: Pwyc? = null, val sponsor: Sponsor? = null)

    /**
     * Both amounts are in cents, and the minimum falls back to zero.
     */
    @Serializable
    data class Pwyc(val suggestedCents: Int, val minCents: Int = 0)

    @Serializable
    data class Sponsor(val name: String = "")
}
