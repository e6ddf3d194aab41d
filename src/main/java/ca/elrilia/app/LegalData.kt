/*
 * Serializable bundle of email, privacy and support data; defaults let absent keys still decode.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
internal data class LegalData(
    val email: String = "",
    val privacy: LegalPrivacy = LegalPrivacy(),
    val support: LegalSupport = LegalSupport(),
)
