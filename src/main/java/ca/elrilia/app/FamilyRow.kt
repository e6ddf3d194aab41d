/*
 * Serializable row with a required id and label; a missing count decodes as zero.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class FamilyRow(
    val id: String,
    val label: String,
    val count: Int = 0,
)
