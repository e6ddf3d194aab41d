/*
 * Holds one named option and its integer count, serializable with kotlinx.serialization.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
data class WaTallyOption(val name: String, val count: Int)
