package ca.elrilia.app

import kotlinx.serialization.Serializable

/** Heading + paragraph + 0..n bullets of a legal text block. */
@Serializable
internal data class LegalBlock(
    val h: String? = null,
    val p: String? = null,
    val bullets: List<String> = emptyList(),
)
