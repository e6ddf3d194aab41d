/*
 * Serializable value pairing a group's id with its name; both fields are required.
 */
package ca.elrilia.app

import kotlinx.serialization.Serializable

@Serializable data class GroupRef(val id: String, val name: String)
