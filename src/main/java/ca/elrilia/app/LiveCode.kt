/*
 * Serializable holder of a URL and a millisecond count; both fields are required.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class LiveCode(
    val url: String,
    val nextInMs: Int,
)
