/*
 * Serializable record of one code, where id, kind, label and word are always required.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * Fields with default values may be left out of the serialized input.
 */
@Serializable
data class Code(
    val id: String,
    val kind: String,
    val label: String,
    val word: String,
    val createdAt: String = "",
    val printUrl: String? = null,
    val displayUrl: String? = null,
    val displayKey: String? = null,
)
