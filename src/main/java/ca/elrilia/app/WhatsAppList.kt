/*
 * Serializable holder for WhatsAppContact entries and an inGroup flag.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * Defaults make both fields optional during decoding.
 */
@Serializable
data class WhatsAppList(
    val contacts: List<WhatsAppContact> = emptyList(),
    val inGroup: Boolean = false
)
