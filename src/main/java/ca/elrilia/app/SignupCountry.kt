package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * Country-specific registration details. [regions], [zones] and [zone] are
 * optional and fall back to null, an empty list and an empty string.
 */
@Serializable
data class SignupCountry(
    val code: String,
    val name: String,
    val regionLabel: String,
    val postalLabel: String,
    val postalExample: String,
    val taxIdName: String,
    val taxIdExample: String,
    val authority: String,
    val regions: List<SignupRegion>? = null,
    val zones: List<String> = emptyList(),
    val zone: String = "",
)
