package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to no options and zero voters, not an error.
 */
@Serializable
data class WaTally(val options: List<WaTallyOption> = emptyList(), val voters: Int = 0)
