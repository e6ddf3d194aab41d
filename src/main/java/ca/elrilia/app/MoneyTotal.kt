package ca.elrilia.app

import kotlinx.serialization.Serializable

// --- Money + totals ---------------------------------------------------------

@Serializable
data class MoneyTotal(val currency: String, val cents: Int)
