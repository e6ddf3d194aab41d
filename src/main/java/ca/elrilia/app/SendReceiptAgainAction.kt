package ca.elrilia.app

/**
 * Passes null as address; SendReceiptToOtherAction passes the typed one.
 */
internal class SendReceiptAgainAction(
    private val giftId: String,
) : suspend (ChurchApi) -> GiftDetail { override suspend fun invoke(api: ChurchApi): GiftDetail = api.sendReceipt(giftId, null) }
