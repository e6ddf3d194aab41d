/*
 * Serializable sign-in result holding a token string and a name string.
 */
package ca.elrilia.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ca.elrilia.app.ChurchApi.login.Out")
class ChurchApiLoginOut(val token: String, val name: String)
