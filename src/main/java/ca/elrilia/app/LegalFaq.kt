/*
 * Serializable pair of strings q and a, both required when decoding.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
internal data class LegalFaq(
    val q: String,
    val a: String,
)
