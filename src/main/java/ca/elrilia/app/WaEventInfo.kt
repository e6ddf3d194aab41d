package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * Event details for the wa-manage web UI. Every field is optional when decoding and falls
 * back to its default.
 */
@Serializable
data class WaEventInfo(
    // Null when no tally is available.
    val tally: WaTally? = null,
    // Null when no plan is available.
    val plan: WaPlan? = null,
    val defaults: WaDefaults = WaDefaults(),
    val isSeries: Boolean = false,
    val preview: String = "",
    val state: WaPlanState = WaPlanState(),
    // Chat groups offered for selection; empty by default.
    val groups: List<WaGroup> = emptyList(),
    // Whether the event has a start time a reminder can lead.
    val timesStated: Boolean = false,
)
