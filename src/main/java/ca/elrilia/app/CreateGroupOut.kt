/*
 * Serializable single-id result, encoded under a fixed serial name rather than its class name.
 */
package ca.elrilia.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ca.elrilia.app.createGroup.Out")
class CreateGroupOut(val id: String)
