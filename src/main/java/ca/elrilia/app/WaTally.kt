package ca.elrilia.app

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to no options and zero voters, not an error.
 */
@Serializable
data class WaTally(val options: List<WaTallyOption> = emptyList(), val voters: Int = 0, val average: Double? = null) {
    /** Votes for the first option, the sensible one. */
    val yesCount: Int get() = options.firstOrNull()?.count ?: 0
    val answered: Int get() = voters
}
