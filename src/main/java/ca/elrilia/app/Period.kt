/*
 * Lists selectable time ranges, each pairing a short key with the label shown to users, from all
 * time to picking days.
 */
package ca.elrilia.app

// --- Period -----------------------------------------------------------------

internal enum class Period(val key: String, val label: String) {
    All("all", "All time"),
    Today("today", "Today"),
    Week("week", "This week"),
    Month("month", "This month"),
    LastMonth("lastMonth", "Last month"),
    Year("year", "This year"),
    Custom("custom", "Pick days"),
}
