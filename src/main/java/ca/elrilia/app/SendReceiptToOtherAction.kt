/*
 * Sends a gift's receipt to the address held in otherEmailState, reading it only when the action
 * runs.
 */
package ca.elrilia.app

import androidx.compose.runtime.MutableState

internal class SendReceiptToOtherAction(
    private val giftId: String,
    private val otherEmailState: MutableState<String>,
) : suspend (ChurchApi) -> GiftDetail { override suspend fun invoke(api: ChurchApi): GiftDetail = api.sendReceipt(giftId, otherEmailState.value) }
