/*
 * Serializable contact record with id, name, phone and link; shared defaults to false when
 * omitted.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class WhatsAppContact(
    val id: String,
    val name: String,
    val phone: String,
    val shared: Boolean = false,
    val link: String,
)
