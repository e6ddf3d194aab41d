/*
 * Serializable yearly statement holding totals, a gift count, monthly breakdowns and items; only
 * year is required, and the other fields fall back to empty or zero when absent.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class Statement(
    val year: Int,
    val years: List<Int> = emptyList(),
    val totals: List<MoneyTotal> = emptyList(),
    val gifts: Int = 0,
    val months: List<StatementMonth> = emptyList(),
    val items: List<GivingItem> = emptyList()
)
