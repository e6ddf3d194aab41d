/*
 * Serializable yearly giving total, stored in whole cents as an Int.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class GivingYear(val year: Int, val totalCents: Int)
