package ca.elrilia.app

/**
 * Passes null as address; SendReceiptToOtherLambda passes the typed one.
 */
internal class SendReceiptAgainLambda(
    private val giftId: String,
) : suspend (ChurchApi) -> GiftDetail { override suspend fun invoke(api: ChurchApi): GiftDetail = api.sendReceipt(giftId, null) }
