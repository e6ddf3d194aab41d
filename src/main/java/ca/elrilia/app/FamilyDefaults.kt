/*
 * Serializable holder of family rows, where groups decodes as empty when absent.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class FamilyDefaults(val groups: List<FamilyRow> = emptyList())
