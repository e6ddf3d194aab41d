package ca.elrilia.app

import kotlinx.serialization.Serializable

/** The `{ groups }` reply of the WhatsApp groups calls. */
@Serializable
data class WaGroups(val groups: List<WaGroup> = emptyList())
