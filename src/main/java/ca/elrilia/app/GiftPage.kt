/*
 * Serializable list of Summary.Gift items with more, count and totalCents, which default to empty,
 * false or zero.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class GiftPage(
    val gifts: List<Summary.Gift> = emptyList(),
    val more: Boolean = false,
    val count: Int = 0,
    val totalCents: Int = 0,
)
