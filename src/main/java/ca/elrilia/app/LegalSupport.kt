/*
 * Serializable support content; fields absent from input decode to their defaults.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
internal data class LegalSupport(
    val title: String = "Support",
    val lead: String = "",
    val faq: List<LegalFaq> = emptyList(),
)
