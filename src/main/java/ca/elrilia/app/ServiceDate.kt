/*
 * A serializable record for one service date: only id and date must be present, and the other
 * fields default to null.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class ServiceDate(
    val id: String,
    val date: String,
    val time: String? = null,
    val label: String? = null,
    val language: String? = null,
    val note: String? = null,
    val cancels: String? = null,
)
