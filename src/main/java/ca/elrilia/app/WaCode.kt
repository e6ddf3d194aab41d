package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * Serializes as one object with a single code string.
 */
@Serializable
data class WaCode(val code: String)
