/*
 * Serializable result of creating a code, holding a required id; decoding fails without it.
 */
package ca.elrilia.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ca.elrilia.app.ChurchApi.createCode.Out")
internal class ChurchApiCreateCodeOut(
    val id: String
)
