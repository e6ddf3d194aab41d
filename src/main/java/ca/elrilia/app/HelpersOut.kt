/*
 * Serializable holder for a list of DoorHelper entries, empty when none are given.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable
internal class HelpersOut(val helpers: List<DoorHelper> = emptyList())
