/*
 * Serializable wrapper of EventMoneyData plus an optional n, which is null when absent.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class MoneyOut(
    val money: EventMoneyData,
    val n: Int? = null,
)
