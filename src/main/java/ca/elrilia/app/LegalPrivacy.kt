/*
 * Serializable updated text and LegalBlock sections; absent keys decode as empty values.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
internal data class LegalPrivacy(
    val updated: String = "",
    val sections: List<LegalBlock> = emptyList(),
)
