/*
 * Serializable confirmation result whose optional receipt decodes to null when the field is
 * absent.
 */
package ca.elrilia.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ca.elrilia.app.ChurchApi.confirmEtransfer.Out")
internal class ChurchApiConfirmEtransferOut(
    val receipt: String? = null
)
