package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * Private to this file; serializes as one object with a single code string.
 */
@Serializable
private data class WaCode(val code: String)
