/*
 * Serializable response listing codes; an absent codes field decodes as an empty list.
 */
package ca.elrilia.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ca.elrilia.app.ChurchApi.codes.Out")
internal class ChurchApiCodesOut(
    val codes: List<Code> = listOf()
)
