/*
 * Serializable result holding a single url string, decoded from a response.
 */
package ca.elrilia.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ca.elrilia.app.ChurchApi.webLink.Out")
class ChurchApiWebLinkOut(val url: String)
