/*
 * Serializable password-change result holding a required token; decoding fails without it.
 */
package ca.elrilia.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ca.elrilia.app.ChurchApi.changePassword.Out")
internal class ChurchApiChangePasswordOut(
    val token: String
)
