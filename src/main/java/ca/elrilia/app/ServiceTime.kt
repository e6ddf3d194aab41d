/*
 * Describes one service time entry that kotlinx.serialization can encode and decode.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * Language and note default to null, so decoded input may omit them.
 */
@Serializable
data class ServiceTime(
    val id: String,
    val weekday: Int,
    val time: String,
    val label: String,
    val language: String? = null,
    val note: String? = null
)
