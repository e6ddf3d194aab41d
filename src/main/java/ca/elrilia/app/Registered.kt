/*
 * Serializable registration result holding its id, ticket URL and optional pay URL.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class Registered(
    val registrationId: String,
    val ticketUrl: String,
    val payUrl: String? = null,
)
