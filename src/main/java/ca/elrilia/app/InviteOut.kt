/*
 * Serializable output reporting a sent count, which is zero when absent.
 */
package ca.elrilia.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ca.elrilia.app.invite.Out")
class InviteOut(
    val sent: Int = 0,
)
