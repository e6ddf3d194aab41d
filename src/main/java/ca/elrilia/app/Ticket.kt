/*
 * Serializable ticket with quantity, URL and its EventItem; checkedInAt stays null when missing.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class Ticket(
    val id: String,
    val quantity: Int,
    val ticketUrl: String,
    val checkedInAt: String? = null,
    val event: EventItem,
)
