/*
 * Issues a receipt for one gift by passing the donor's name, email and address fields to
 * issueReceipt, returning the updated GiftDetail.
 */
package ca.elrilia.app

import androidx.compose.runtime.MutableState

internal class IssueReceiptAction(
    private val giftId: String,
    private val nameState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val streetState: MutableState<String>,
    private val cityState: MutableState<String>,
    private val provinceState: MutableState<String>,
    private val postalState: MutableState<String>,
) : suspend (ChurchApi) -> GiftDetail {
    /**
     * Each state is read only when invoked, so edits made before the call are included.
     */
    override suspend fun invoke(api: ChurchApi): GiftDetail = api.issueReceipt(giftId, nameState.value,
                                emailState.value, streetState.value, cityState.value, provinceState.value, postalState.value)
}
