package ca.elrilia.app

import kotlinx.serialization.Serializable

/** A role held by someone in a church. */
@Serializable
data class ChurchRole(val id: String, val name: String, val role: String)
