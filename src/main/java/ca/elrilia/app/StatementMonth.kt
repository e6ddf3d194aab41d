/*
 * One month's money totals and gift count, as listed in Statement.months.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class StatementMonth(
    val month: Int,
    val totals: List<MoneyTotal> = emptyList(),
    val gifts: Int = 0
)
